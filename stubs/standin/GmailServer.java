/*
 * Stand-in for the Gmail REST API (v1), which can't be had: one HTTP server on loopback that holds
 * the mail a test gives it (RFC 822 messages, each in a thread and under labels) and answers the
 * calls the app makes: labels, profile, a page of threads by label, threads as metadata or in full
 * (the MIME tree as Gmail's payload, parsed by Jakarta Mail), the batch endpoint and attachments.
 * Bodies are gzipped when asked. Any bearer token is taken (sign-in is a plain stand-in) until expireTokens(). Point the
 * app at it with the system property "gmail.server" set to getUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GmailServer implements HttpHandler {

	private final HttpServer server;
	private final String address;
	/** Messages by id, in the order given; each knows its thread. */
	private final Map<String, Mail> messages = Collections.synchronizedMap(new LinkedHashMap<String, Mail>());
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> expired = ConcurrentHashMap.newKeySet();

	private static final class Mail {
		String id;
		String threadId;
		List<String> labelIds;
		MimeMessage mime;
		/** Attachment bytes by attachment id. */
		final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
	}

	public GmailServer(String address) throws IOException {
		this.address = address;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The tokens used so far stop working (401), as an access token does when it expires. */
	public void expireTokens() {
		expired.addAll(tokens);
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an RFC 822 message to a thread under the labels; returns its id. */
	public String addMessage(String threadId, byte[] rfc822, String... labelIds) throws MessagingException {
		Mail mail = new Mail();
		mail.id = Long.toHexString(0x1500000000L + messages.size());
		mail.threadId = threadId;
		mail.labelIds = java.util.Arrays.asList(labelIds);
		mail.mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(rfc822));
		messages.put(mail.id, mail);
		return mail.id;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Bearer ") && !expired.contains(auth.substring(7))) {
				tokens.add(auth.substring(7));
			}
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.equals("Bearer null") || expired.contains(auth.substring(7))) {
				send(ex, 401, null, new byte[0]);
			} else if ("/batch".equals(ex.getRequestURI().getPath()) && "POST".equals(ex.getRequestMethod())) {
				batch(ex);
			} else {
				Object body = answer(ex.getRequestURI());
				if (body == null) {
					send(ex, 404, null, new byte[0]);
				} else {
					// an attachment comes as Gmail writes it: "size" first, one field a line
					String text = body.toString();
					send(ex, 200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException | JSONException | MessagingException e) {
			send(ex, 400, null, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON answer to a GET of the API, or null for an unknown path or id. */
	private Object answer(URI uri) throws JSONException, MessagingException, IOException {
		String path = uri.getPath();
		Map<String, List<String>> query = query(uri.getRawQuery());
		String base = "/gmail/v1/users/me/";
		if (!path.startsWith(base)) {
			return null;
		}
		path = path.substring(base.length());
		if (path.equals("profile")) {
			return new JSONObject().put("emailAddress", address);
		} else if (path.equals("labels")) {
			Set<String> ids = new LinkedHashSet<String>();
			synchronized (messages) {
				for (Mail mail : messages.values()) {
					ids.addAll(mail.labelIds);
				}
			}
			JSONArray labels = new JSONArray();
			for (String id : ids) {
				labels.put(new JSONObject().put("id", id).put("name", id));
			}
			return new JSONObject().put("labels", labels);
		} else if (path.equals("threads")) {
			return threads(query);
		} else if (path.startsWith("threads/")) {
			boolean full = !"metadata".equals(first(query, "format"));
			JSONArray list = new JSONArray();
			for (Mail mail : thread(path.substring("threads/".length()))) {
				list.put(message(mail, full, query.get("metadataHeaders")));
			}
			return list.length() == 0 ? null : new JSONObject().put("id", path.substring("threads/".length())).put("messages", list);
		} else if (path.startsWith("messages/") && path.contains("/attachments/")) {
			String[] ids = path.substring("messages/".length()).split("/attachments/");
			Mail mail = messages.get(ids[0]);
			if (mail == null) {
				return null;
			}
			message(mail, true, null);
			byte[] data = mail.attachments.get(ids[1]);
			return data == null ? null : "{\n \"size\": " + data.length + ",\n \"data\": \"" + Base64.getUrlEncoder().encodeToString(data) + "\"\n}\n";
		}
		return null;
	}

	/** A page of thread ids, newest thread first, of the threads with a message under all the labels. */
	private JSONObject threads(Map<String, List<String>> query) throws JSONException {
		List<String> labels = query.containsKey("labelIds") ? query.get("labelIds") : new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		synchronized (messages) {
			for (Mail mail : messages.values()) {
				if (mail.labelIds.containsAll(labels)) {
					ids.remove(mail.threadId);
					ids.add(0, mail.threadId);
				}
			}
		}
		int from = query.containsKey("pageToken") ? Integer.parseInt(first(query, "pageToken")) : 0;
		int max = query.containsKey("maxResults") ? Integer.parseInt(first(query, "maxResults")) : 100;
		JSONObject page = new JSONObject();
		JSONArray threads = new JSONArray();
		for (int i = from; i < ids.size() && i < from + max; i++) {
			threads.put(new JSONObject().put("id", ids.get(i)));
		}
		if (threads.length() > 0) {
			page.put("threads", threads);
		}
		if (from + max < ids.size()) {
			page.put("nextPageToken", String.valueOf(from + max));
		}
		return page;
	}

	private List<Mail> thread(String threadId) {
		List<Mail> list = new ArrayList<Mail>();
		synchronized (messages) {
			for (Mail mail : messages.values()) {
				if (mail.threadId.equals(threadId)) {
					list.add(mail);
				}
			}
		}
		return list;
	}

	/** Gmail's message resource: in full, or as metadata with the named headers only. */
	private JSONObject message(Mail mail, boolean full, List<String> headers) throws JSONException, MessagingException, IOException {
		JSONObject json = new JSONObject().put("id", mail.id).put("threadId", mail.threadId).put("labelIds", new JSONArray(mail.labelIds));
		if (full) {
			StringBuilder text = new StringBuilder();
			json.put("payload", part(mail, mail.mime, "", text));
			String snippet = text.toString().replaceAll("\\s+", " ").trim();
			json.put("snippet", snippet.length() > 100 ? snippet.substring(0, 100) : snippet);
		} else {
			JSONArray list = new JSONArray();
			for (Header h : Collections.list(mail.mime.getAllHeaders())) {
				if (headers == null || headers.stream().anyMatch(h.getName()::equalsIgnoreCase)) {
					list.put(new JSONObject().put("name", h.getName()).put("value", h.getValue()));
				}
			}
			json.put("payload", new JSONObject().put("headers", list));
		}
		return json;
	}

	/** One MIME part as Gmail's payload: containers list their parts, a named part is an attachment. */
	private JSONObject part(Mail mail, Part part, String partId, StringBuilder text) throws JSONException, MessagingException, IOException {
		JSONObject json = new JSONObject().put("partId", partId);
		json.put("mimeType", new ContentType(part.getContentType()).getBaseType().toLowerCase());
		json.put("filename", part.getFileName() == null ? "" : part.getFileName());
		JSONArray headers = new JSONArray();
		for (Header h : Collections.list(part.getAllHeaders())) {
			headers.put(new JSONObject().put("name", h.getName()).put("value", h.getValue()));
		}
		json.put("headers", headers);
		if (part.isMimeType("multipart/*")) {
			Multipart multi = (Multipart) part.getContent();
			JSONArray parts = new JSONArray();
			for (int i = 0; i < multi.getCount(); i++) {
				BodyPart child = multi.getBodyPart(i);
				parts.put(part(mail, child, partId.isEmpty() ? String.valueOf(i) : partId + "." + i, text));
			}
			return json.put("body", new JSONObject().put("size", 0)).put("parts", parts);
		}
		byte[] data = read(part.getInputStream());
		if (part.getFileName() != null) {
			String attachmentId = "ANGj" + mail.id + "_" + partId;
			mail.attachments.put(attachmentId, data);
			return json.put("body", new JSONObject().put("attachmentId", attachmentId).put("size", data.length));
		}
		if (part.isMimeType("text/plain")) {
			text.append(new String(data, StandardCharsets.UTF_8)).append(' ');
		}
		return json.put("body", new JSONObject().put("size", data.length).put("data", Base64.getUrlEncoder().encodeToString(data)));
	}

	/** The batch endpoint: each part a GET of the API, answered in a part of its own, in order. */
	private void batch(HttpExchange ex) throws IOException, JSONException, MessagingException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = new ContentType(type).getParameter("boundary");
		String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
		String out = "batch_" + Long.toHexString(System.nanoTime());
		StringBuilder answer = new StringBuilder();
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int get = part.indexOf("\r\nGET ");
			if (get < 0) {
				continue;
			}
			String line = part.substring(get + 6, part.indexOf("\r\n", get + 2));
			String target = line.split(" ")[0];
			Object json = answer(URI.create(target));
			String id = part.contains("Content-ID: ") ? part.substring(part.indexOf("Content-ID: ") + 12, part.indexOf("\r\n", part.indexOf("Content-ID: "))) : "";
			answer.append("--").append(out).append("\r\nContent-Type: application/http\r\nContent-ID: response-").append(id).append("\r\n\r\n");
			if (json == null) {
				answer.append("HTTP/1.1 404 Not Found\r\n\r\n");
			} else {
				answer.append("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").append(json).append("\r\n");
			}
		}
		answer.append("--").append(out).append("--\r\n");
		send(ex, 200, "multipart/mixed; boundary=" + out, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String first(Map<String, List<String>> query, String name) {
		return query.containsKey(name) ? query.get(name).get(0) : null;
	}

	private static Map<String, List<String>> query(String raw) throws IOException {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
					if (!map.containsKey(name)) {
						map.put(name, new ArrayList<String>());
					}
					map.get(name).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** Sends the body, gzipped when the client accepts it. */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (body.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		if (type != null) {
			ex.getResponseHeaders().add("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
