/*
 * Stand-in for the Google Drive REST API (v2), which can't be had: one HTTP server on loopback that
 * serves the files of a folder as a Drive: the files list of one folder ("'id' in parents", paged)
 * and each file's download. A file's id is the base64url of its path, the top folder's "root".
 * Lists are gzipped when asked. Any bearer token is taken (sign-in is a plain stand-in). Point the
 * app at it with the system property "drive.server" set to getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveServer implements HttpHandler {

	private static final Pattern IN_PARENTS = Pattern.compile("\\('([^']*)' in parents\\)");

	private final HttpServer server;
	private final File root;

	public DriveServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String path = ex.getRequestURI().getPath();
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.equals("Bearer null")) {
				GmailServer.send(ex, 401, null, new byte[0]);
			} else if (path.equals("/drive/v2/files")) {
				list(ex);
			} else if (path.startsWith("/drive/v2/files/")) {
				File file = file(path.substring("/drive/v2/files/".length()));
				if (!file.isFile()) {
					throw new java.io.FileNotFoundException(path);
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				GmailServer.send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
			} else {
				GmailServer.send(ex, 404, null, new byte[0]);
			}
		} catch (java.io.FileNotFoundException e) {
			GmailServer.send(ex, 404, null, new byte[0]);
		} catch (RuntimeException | JSONException e) {
			GmailServer.send(ex, 400, null, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A page of one folder's children, by name. Queries other than a folder's children are not served. */
	private void list(HttpExchange ex) throws IOException, JSONException {
		String q = null;
		int from = 0;
		int max = 100;
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			String[] nv = pair.split("=", 2);
			String value = URLDecoder.decode(nv.length > 1 ? nv[1] : "", "UTF-8");
			if (nv[0].equals("q")) {
				q = value;
			} else if (nv[0].equals("pageToken")) {
				from = Integer.parseInt(value);
			} else if (nv[0].equals("maxResults")) {
				max = Integer.parseInt(value);
			}
		}
		Matcher m = IN_PARENTS.matcher(String.valueOf(q));
		if (!m.matches()) {
			throw new IllegalArgumentException("query not served: " + q);
		}
		String parent = m.group(1);
		File[] children = file(parent).listFiles();
		if (children == null) {
			throw new java.io.FileNotFoundException(parent);
		}
		Arrays.sort(children);
		JSONArray items = new JSONArray();
		for (int i = from; i < children.length && i < from + max; i++) {
			File f = children[i];
			String id = Base64.getUrlEncoder().withoutPadding().encodeToString(root.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8));
			String type = f.isDirectory() ? "application/vnd.google-apps.folder" : URLConnection.guessContentTypeFromName(f.getName());
			JSONObject item = new JSONObject().put("id", id).put("title", f.getName()).put("mimeType", type == null ? "application/octet-stream" : type)
					.put("labels", new JSONObject().put("trashed", false))
					.put("parents", new JSONArray().put(new JSONObject().put("id", parent).put("isRoot", parent.equals("root"))));
			if (f.isFile()) {
				item.put("downloadUrl", getUrl() + "/drive/v2/files/" + id + "?alt=media");
			}
			items.put(item);
		}
		JSONObject page = new JSONObject().put("items", items);
		if (from + max < children.length) {
			page.put("nextPageToken", String.valueOf(from + max));
		}
		GmailServer.send(ex, 200, "application/json; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	private File file(String id) throws IOException {
		File f = id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.exists()) {
			throw new java.io.FileNotFoundException(id);
		}
		return f;
	}
}
