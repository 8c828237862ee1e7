/*
 * Stand-in for Facebook's Graph API, which can't be had: an HTTP server on loopback that answers
 * the requests the app makes (the user's albums with their cover photos, an album's photos, in
 * pages of limit/offset) from the albums and photos a caller gives it, and serves the photos'
 * bytes. The Graph request stand-in goes to it when the system property "facebook.server" holds
 * getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookServer {

	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(1000);
	private final List<Long> albums = new CopyOnWriteArrayList<>();
	private final Map<Long, String> names = new ConcurrentHashMap<>();
	private final Map<Long, List<Long>> photos = new ConcurrentHashMap<>();
	private final Map<Long, byte[]> images = new ConcurrentHashMap<>();
	private final Map<Long, int[]> sizes = new ConcurrentHashMap<>();

	public FacebookServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** An album of the signed-in user; returns its id. */
	public long addAlbum(String name) {
		long id = ids.incrementAndGet();
		names.put(id, name);
		photos.put(id, new CopyOnWriteArrayList<Long>());
		albums.add(id);
		return id;
	}

	/** A photo (its image file's bytes and size) in the album; returns its id. */
	public long addPhoto(long album, byte[] image, int width, int height) {
		long id = ids.incrementAndGet();
		images.put(id, image);
		sizes.put(id, new int[] { width, height });
		photos.get(album).add(id);
		return id;
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> query = new ConcurrentHashMap<>();
		String raw = ex.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		try {
			if (path.length == 2 && path[0].equals("image") && images.containsKey(Long.valueOf(path[1]))) {
				send(ex, 200, "image/png", images.get(Long.valueOf(path[1])));
			} else if (!query.containsKey("access_token")) {
				send(ex, 400, "application/json", error("An active access token must be used"));
			} else if (path.length == 2 && path[0].equals("me") && path[1].equals("albums")) {
				JSONArray data = new JSONArray();
				for (Long album : page(albums, query)) {
					JSONObject cover = new JSONObject().put("images", photos.get(album).isEmpty() ? new JSONArray() : images(photos.get(album).get(0)));
					data.put(new JSONObject().put("id", String.valueOf(album)).put("name", names.get(album))
							.put("count", photos.get(album).size()).put("cover_photo", cover));
				}
				send(ex, 200, "application/json", new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.length == 2 && path[1].equals("photos") && photos.containsKey(Long.valueOf(path[0]))) {
				JSONArray data = new JSONArray();
				for (Long photo : page(photos.get(Long.valueOf(path[0])), query)) {
					data.put(new JSONObject().put("id", String.valueOf(photo)).put("images", images(photo)));
				}
				send(ex, 200, "application/json", new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "application/json", error("Unknown path components: " + ex.getRequestURI().getPath()));
			}
		} catch (JSONException | NumberFormatException e) {
			send(ex, 400, "application/json", error(e.getMessage()));
		}
	}

	/** The part of the list that limit and offset ask for. */
	private static List<Long> page(List<Long> list, Map<String, String> query) {
		int offset = Math.min(list.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
		int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
		return list.subList(offset, Math.min(list.size(), offset + limit));
	}

	/** The photo's one size, served by this server. */
	private JSONArray images(long photo) throws JSONException {
		return new JSONArray().put(new JSONObject().put("width", sizes.get(photo)[0]).put("height", sizes.get(photo)[1])
				.put("source", getUrl() + "/image/" + photo));
	}

	private static byte[] error(String message) {
		return ("{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\"}}").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
