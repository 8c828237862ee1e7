package com.torrofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud print service (gone) and its OAuth token endpoint, on loopback. It lists
 * the printers it is given at /cloudprint/search to a caller whose Authorization carries a token it
 * issued ("Bearer <token>" or "GoogleLogin auth=<token>"), answers 403 otherwise, and issues an
 * access token at /o/oauth2/token for the refresh token it was given. To such a caller it also
 * describes one printer at /cloudprint/printer and takes jobs at /cloudprint/submit (multipart
 * form; the document, its "content" part, is kept in getJobs()). getUrl() is the base the engine
 * is pointed at (system properties printservice.cloudprint and printservice.oauth).
 */
public class CloudPrintServer implements Closeable {

	private final HttpServer server;
	private final List<JSONObject> printers = new ArrayList<JSONObject>();
	private final String refreshToken;
	private final List<String> accessTokens = new ArrayList<String>();
	private final List<byte[]> jobs = new ArrayList<byte[]>();

	public CloudPrintServer(String refreshToken) throws IOException {
		this.refreshToken = refreshToken;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cloudprint/search", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				search(exchange);
			}
		});
		server.createContext("/cloudprint/printer", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				search(exchange);
			}
		});
		server.createContext("/cloudprint/submit", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				submit(exchange);
			}
		});
		server.createContext("/o/oauth2/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				token(exchange);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Adds a printer the search lists; status "0" is online. */
	public synchronized void addPrinter(String id, String name, String displayName, String status) {
		try {
			printers.add(new JSONObject().put("id", id).put("name", name).put("displayName", displayName).put("status", status)
					.put("type", "GOOGLE").put("description", name));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A token the search accepts, as if issued to a signed-in account. */
	public synchronized String issueToken() {
		String token = "token-" + (accessTokens.size() + 1);
		accessTokens.add(token);
		return token;
	}

	/** The documents of the jobs submitted so far. */
	public synchronized List<byte[]> getJobs() {
		return new ArrayList<byte[]>(jobs);
	}

	private synchronized boolean authorized(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth == null ? "" : auth.replaceFirst("^(Bearer |GoogleLogin auth=)", "");
		if (!accessTokens.contains(token)) {
			send(exchange, 403, "{\"success\":false,\"message\":\"Token expired\"}");
			return false;
		}
		return true;
	}

	private synchronized void submit(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = readAll(exchange.getRequestBody());
		String text = new String(body, "ISO-8859-1");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"content\"")) {
				String content = part.substring(head + 4);
				jobs.add((content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content).getBytes("ISO-8859-1"));
				send(exchange, 200, "{\"success\":true,\"message\":\"Print job added.\"}");
				return;
			}
		}
		send(exchange, 400, "{\"success\":false,\"message\":\"No content\"}");
	}

	private synchronized void search(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			return;
		}
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		JSONArray found = new JSONArray();
		for (JSONObject printer : printers) {
			// the printer request names one printer
			if (!query.contains("printerid=") || query.endsWith("printerid=" + printer.optString("id"))) found.put(printer);
		}
		try {
			send(exchange, 200, new JSONObject().put("success", true).put("printers", found).toString());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		if (!"refresh_token".equals(form.get("grant_type")) || !refreshToken.equals(form.get("refresh_token"))) {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		send(exchange, 200, "{\"access_token\":\"" + issueToken() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, b.length);
		OutputStream out = exchange.getResponseBody();
		out.write(b);
		out.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}

}
