/*
 * Stand-in for the Box, Dropbox, OneDrive, Adobe and SugarSync storage servers, which can't be had:
 * one HTTP server on loopback that serves the files of a folder in the shape each client parses, with
 * OAuth2 authorize/token endpoints that issue codes and tokens (SugarSync: a password gives a refresh
 * token, that an access token). Point the clients at it with the system property "cloudapi.server"
 * (SugarSync: "sugarsync.server") set to getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer implements HttpHandler {

	private final HttpServer server;
	private final File root;
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private volatile boolean refusing;
	private volatile String password;

	public CloudServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** While set, every listing and download is answered 403 Forbidden. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	/** SugarSync signs in any user with this password. */
	public void setPassword(String password) {
		this.password = password;
	}

	/** Access tokens issued so far stop working; refresh tokens still do. */
	public void expireAccessTokens() {
		accessTokens.clear();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/authorize") || path.endsWith("/oauth20_authorize.srf")) {
				// the user signs in at once: back to the redirect URI with a new code
				String code = UUID.randomUUID().toString();
				codes.add(code);
				ex.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
				send(ex, 302, new byte[0]);
			} else if (path.endsWith("/token") || path.endsWith("/oauth20_token.srf")) {
				token(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.equals("/app-authorization") || path.equals("/authorization")) {
				sugarSyncToken(ex, path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (!accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
				send(ex, 401, new byte[0]);
			} else if (refusing) {
				send(ex, 403, new byte[0]);
			} else {
				serve(ex, path, query);
			}
		} catch (java.io.FileNotFoundException e) {
			send(ex, 404, new byte[0]);
		} catch (RuntimeException | JSONException e) {
			send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
		String grant = form.get("grant_type");
		boolean known = "authorization_code".equals(grant) ? codes.remove(form.get("code"))
				: "refresh_token".equals(grant) && refreshTokens.remove(form.get("refresh_token"));
		if (!known || form.get("client_id") == null) {
			send(ex, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject tokens = new JSONObject();
		tokens.put("access_token", issue(accessTokens));
		tokens.put("refresh_token", issue(refreshTokens));
		tokens.put("token_type", "bearer");
		tokens.put("uid", form.get("client_id"));
		send(ex, 200, tokens.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** SugarSync: the password gives a refresh token, that an access token; each is a URL, in Location. */
	private void sugarSyncToken(HttpExchange ex, String path, String xml) throws IOException {
		boolean app = path.equals("/app-authorization");
		String given = xml.replaceFirst("(?s).*<" + (app ? "password" : "refreshToken") + ">([^<]*)<.*", "$1");
		if (app ? !given.equals(password) : !refreshTokens.contains(given)) {
			send(ex, 401, "Authorization failed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = getUrl() + path + "/" + UUID.randomUUID();
		(app ? refreshTokens : accessTokens).add(token);
		ex.getResponseHeaders().add("Location", token);
		send(ex, 201, new byte[0]);
	}

	private static String issue(Set<String> tokens) {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	/** Box, SugarSync: ids are the base64url of the path, "0" the root. OneDrive, Dropbox, Adobe: paths. */
	private void serve(HttpExchange ex, String path, Map<String, String> query) throws IOException, JSONException {
		if (path.startsWith("/2.0/folders/") && path.endsWith("/items")) {
			String rel = boxPath(path.substring("/2.0/folders/".length(), path.length() - "/items".length()));
			File[] items = list(rel);
			int offset = Integer.parseInt(query.get("offset"));
			int limit = Integer.parseInt(query.get("limit"));
			JSONArray entries = new JSONArray();
			for (int i = offset; i < items.length && i < offset + limit; i++) {
				String id = Base64.getUrlEncoder().encodeToString((rel + items[i].getName() + (items[i].isDirectory() ? "/" : "")).getBytes(StandardCharsets.UTF_8));
				entries.put(new JSONObject().put("type", items[i].isDirectory() ? "folder" : "file").put("name", items[i].getName()).put("id", id));
			}
			json(ex, new JSONObject().put("total_count", items.length).put("entries", entries));
		} else if (path.startsWith("/2.0/files/") && path.endsWith("/content")) {
			file(ex, boxPath(URLDecoder.decode(path.substring("/2.0/files/".length(), path.length() - "/content".length()), "UTF-8")));
		} else if (path.startsWith("/v1.0/drive/root:") && path.endsWith(":/children")) {
			JSONArray value = new JSONArray();
			for (File f : list(URLDecoder.decode(path.substring("/v1.0/drive/root:".length(), path.length() - ":/children".length()), "UTF-8"))) {
				JSONObject item = new JSONObject().put("name", f.getName());
				value.put(f.isDirectory() ? item.put("folder", new JSONObject().put("childCount", f.list().length)) : item.put("file", new JSONObject()));
			}
			json(ex, new JSONObject().put("value", value));
		} else if (path.startsWith("/v1.0/drive/root:") && path.endsWith(":/content")) {
			file(ex, URLDecoder.decode(path.substring("/v1.0/drive/root:".length(), path.length() - ":/content".length()), "UTF-8"));
		} else if (path.startsWith("/1/metadata/auto/")) {
			String rel = decode(path.substring("/1/metadata/auto".length()));
			JSONArray contents = new JSONArray();
			for (File f : list(rel)) {
				contents.put(new JSONObject().put("path", (rel.endsWith("/") ? rel : rel + "/") + f.getName()).put("is_dir", f.isDirectory()).put("bytes", f.isDirectory() ? 0 : f.length()));
			}
			json(ex, new JSONObject().put("path", rel).put("is_dir", true).put("contents", contents));
		} else if (path.startsWith("/1/files/auto/")) {
			file(ex, decode(path.substring("/1/files/auto".length())));
		} else if (path.equals("/user")) {
			// SugarSync: the folder is the user's "My SugarSync" place
			send(ex, 200, ("<user><magicBriefcase>" + getUrl() + "/folder/0</magicBriefcase></user>").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/folder/") && path.endsWith("/contents")) {
			String rel = boxPath(path.substring("/folder/".length(), path.length() - "/contents".length()));
			// no whitespace between the elements: the app reads each one's first child as its text
			StringBuilder xml = new StringBuilder("<collectionContents>");
			for (File f : list(rel)) {
				String id = Base64.getUrlEncoder().encodeToString((rel + f.getName() + (f.isDirectory() ? "/" : "")).getBytes(StandardCharsets.UTF_8));
				xml.append(f.isDirectory() ? "<collection type=\"folder\">" : "<file>").append("<displayName>")
						.append(f.getName().replace("&", "&amp;").replace("<", "&lt;")).append("</displayName><ref>").append(getUrl())
						.append(f.isDirectory() ? "/folder/" : "/file/").append(id).append(f.isDirectory() ? "</ref></collection>" : "</ref></file>");
			}
			send(ex, 200, xml.append("</collectionContents>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/file/") && path.endsWith("/data")) {
			file(ex, boxPath(path.substring("/file/".length(), path.length() - "/data".length())));
		} else if (path.startsWith("/files/") && path.endsWith("/")) {
			adobeList(ex, decode(path.substring("/files".length())), query);
		} else if (path.startsWith("/files/")) {
			file(ex, decode(path.substring("/files".length())));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	/** Adobe: a page of the folder's children, from "start", at most "limit" of them. */
	private void adobeList(HttpExchange ex, String rel, Map<String, String> query) throws IOException, JSONException {
		File[] items = list(rel);
		int start = Integer.parseInt(query.get("start"));
		int limit = Integer.parseInt(query.get("limit"));
		JSONArray children = new JSONArray();
		for (int i = start; i < items.length && i < start + limit; i++) {
			File f = items[i];
			String type = f.isDirectory() ? "application/vnd.adobe.directory+json" : URLConnection.guessContentTypeFromName(f.getName());
			String modified = java.time.Instant.ofEpochMilli(f.lastModified()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
			children.put(new JSONObject().put("id", rel + f.getName()).put("name", f.getName())
					.put("path", "/files" + encodePath(rel + f.getName()) + (f.isDirectory() ? "/" : ""))
					.put("type", type == null ? "application/octet-stream" : type).put("length", f.isDirectory() ? 0 : f.length())
					.put("created", modified).put("modified", modified).put("etag", "\"" + f.lastModified() + "\""));
		}
		json(ex, new JSONObject().put("total_children", items.length).put("children", children));
	}

	private File resolve(String rel) throws IOException {
		File f = new File(root, rel).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.exists()) {
			throw new java.io.FileNotFoundException(rel);
		}
		return f;
	}

	private File[] list(String rel) throws IOException {
		File[] items = resolve(rel).listFiles();
		Arrays.sort(items);
		return items;
	}

	private void file(HttpExchange ex, String rel) throws IOException {
		File f = resolve(rel);
		if (!f.isFile()) {
			send(ex, 404, new byte[0]);
			return;
		}
		send(ex, 200, Files.readAllBytes(f.toPath()));
	}

	private static String boxPath(String id) {
		return "0".equals(id) ? "/" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
	}

	private static String decode(String rawPath) throws IOException {
		return URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
	}

	private static String encodePath(String path) throws IOException {
		return java.net.URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20");
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void json(HttpExchange ex, JSONObject body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json");
		send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
