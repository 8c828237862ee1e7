/*
 * Stand-in for SugarSync's REST API, which can't be had: an HTTP server on loopback that signs in
 * the one account it is given (app authorization gives a refresh token, authorization an access
 * token), and serves a folder's files as the user's "My SugarSync" place: the user document, a
 * folder's contents as XML, a file's data. The app goes to it when the system property
 * "sugarsync.server" holds getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SugarSyncServer {

	private final HttpServer server;
	private final File root;
	private final String user;
	private final String password;
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	/** Serves the folder's files to the user signing in with the password. */
	public SugarSyncServer(File root, String user, String password) throws IOException {
		this.root = root.getCanonicalFile();
		this.user = user;
		this.password = password;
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

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/app-authorization") && user.equals(field(body, "username")) && password.equals(field(body, "password"))) {
				String token = getUrl() + "/app-authorization/" + UUID.randomUUID();
				refreshTokens.add(token);
				ex.getResponseHeaders().add("Location", token);
				send(ex, 201, "");
			} else if (path.equals("/authorization") && refreshTokens.contains(field(body, "refreshToken"))) {
				String token = getUrl() + "/authorization/" + UUID.randomUUID();
				accessTokens.add(token);
				ex.getResponseHeaders().add("Location", token);
				send(ex, 201, "<authorization><user>" + getUrl() + "/user</user></authorization>");
			} else {
				send(ex, 401, "Authorization failed");
			}
			return;
		}
		if (!accessTokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
			send(ex, 401, "Authorization required");
			return;
		}
		String[] parts = path.substring(1).split("/");
		if (path.equals("/user")) {
			send(ex, 200, "<user><username>" + xml(user) + "</username><magicBriefcase>" + getUrl() + "/folder/" + id(root)
					+ "</magicBriefcase></user>");
			return;
		}
		File file = parts.length == 3 ? file(parts[1]) : null;
		if (file != null && parts[0].equals("folder") && parts[2].equals("contents") && file.isDirectory()) {
			// no whitespace between the elements: the app reads each one's first child as its text
			StringBuilder contents = new StringBuilder("<collectionContents start=\"0\" hasMore=\"false\">");
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				String kind = child.isDirectory() ? "folder" : "file";
				contents.append(child.isDirectory() ? "<collection type=\"folder\">" : "<file>")
						.append("<displayName>").append(xml(child.getName())).append("</displayName>")
						.append("<ref>").append(getUrl()).append('/').append(kind).append('/').append(id(child)).append("</ref>")
						.append(child.isDirectory() ? "</collection>" : "<size>" + child.length() + "</size></file>");
			}
			send(ex, 200, contents.append("</collectionContents>").toString());
		} else if (file != null && parts[0].equals("file") && parts[2].equals("data") && file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		} else {
			send(ex, 404, "Not found");
		}
	}

	/** A file's id: its path under the root, Base64 for URLs, after a letter. */
	private String id(File file) throws IOException {
		String relative = root.toPath().relativize(file.getCanonicalFile().toPath()).toString();
		return "f" + Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
	}

	/** The file of an id, if it lies under the root. */
	private File file(String id) throws IOException {
		try {
			File file = new File(root, new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8)).getCanonicalFile();
			return file.toPath().startsWith(root.toPath()) ? file : null;
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static String field(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
