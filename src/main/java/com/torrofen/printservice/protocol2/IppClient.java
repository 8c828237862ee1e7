package com.torrofen.printservice.protocol2;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.log.Base642;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IPP over HTTP: a request is POSTed as application/ipp, the document data follows it in the
 * same chunked body, and the response is read back once the body is complete.
 */
public class IppClient {

	/** URIs of printers that asked for an upgrade (HTTP 426); kept for the clients made later. */
	private static final Set<String> upgraded = Collections.synchronizedSet(new HashSet<String>());

	private final String uri;
	private final String printerName;
	private String userName;
	private String password;
	private HttpURLConnection connection;
	private OutputStream body;
	private ProtocolMessage response;

	/**
	 * @param uri			printer URI, e.g. ipp://host:631/printers/queue (port 631 if none)
	 * @param printerName	sent as the requesting user name
	 */
	public IppClient(String uri, String printerName) {
		this.uri = uri;
		this.printerName = printerName;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Starts the POST and writes the request; the document data is written to the returned
	 * stream. Once this URI is marked upgraded (after an HTTP 426 Upgrade Required), the request
	 * goes over TLS.
	 */
	public OutputStream sendRequest(ProtocolMessage request) {
		try {
			response = null;
			request.operationAttributes.add(new ProtocolField((byte) 66, "requesting-user-name", printerName));
			URL u = new URL("http" + uri.substring(uri.indexOf(':')));
			URL url = new URL(isUpgraded() ? "https" : "http", u.getHost(), u.getPort() == -1 ? 631 : u.getPort(),
					u.getFile().length() == 0 ? "/" : u.getFile());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_ipp", 2000));
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/ipp");
			if (userName != null && password != null) {
				connection.setRequestProperty("Authorization", "Basic " + Base642.encodeString(userName + ":" + password));
			}
			connection.setChunkedStreamingMode(0);
			body = new FilterOutputStream(connection.getOutputStream()) {
				private boolean closed = false;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					if (!closed) {
						closed = true;
						super.close();
					}
				}
			};
			request.writeTo(body);
			return body;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Ends the request body and reads the IPP response. An HTTP status other than 200 throws an
	 * IOException whose message names it ("... HTTP error 426 ...").
	 */
	public ProtocolMessage getResponse() {
		if (response == null) {
			try {
				body.close();
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("Server returned HTTP error " + code + " " + connection.getResponseMessage());
				}
				ProtocolMessage message = new ProtocolMessage();
				message.readFrom(connection.getInputStream());
				response = message;
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
		return response;
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	public boolean isUpgraded() {
		return upgraded.contains(uri);
	}

	public void setUpgraded(boolean upgrade) {
		if (upgrade) {
			upgraded.add(uri);
		} else {
			upgraded.remove(uri);
		}
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	private static RuntimeException sneakyThrow(Throwable t) {
		return IppClient.<RuntimeException>sneakyThrow0(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
		throw (T) t;
	}
}
