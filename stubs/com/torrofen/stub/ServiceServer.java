package com.torrofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the maker's service server (licence checks, the SLS page allowance, problem
 * reports), on loopback. Licence checks (/php/CheckPrintLicense.php, /php/GetLicense.php) are
 * always refused, with the answer "-1"; the SLS and code checks (/php/CheckSls.php, /php/CheckCode.php) answer an error; a
 * problem report (/php/ScanProblem.php) is stored as report-N.txt in the folder given and
 * answered "OK"; a push registration (/php/gcm/SetDevice.php) is stored as device-N.xml and
 * answered with a result. The engine is pointed at it by the system property "printservice.server"
 * (e.g. http://127.0.0.1:8766). Run: java com.torrofen.stub.ServiceServer folder [port].
 */
public class ServiceServer implements Closeable {

	private final File reports;
	private HttpServer server;
	private int reportCount;

	public ServiceServer(File reports) {
		this.reports = reports;
	}

	/** Starts on the port (0 for any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
		server.createContext("/php/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] request = exchange.getRequestBody().readAllBytes();
				String answer;
				if (path.equals("/php/CheckPrintLicense.php") || path.equals("/php/GetLicense.php")) {
					answer = "-1";
				} else if (path.equals("/php/CheckSls.php") || path.equals("/php/CheckCode.php")) {
					answer = "<response><error>unknown licence</error></response>";
				} else if (path.equals("/php/ScanProblem.php")) {
					synchronized (ServiceServer.this) {
						reports.mkdirs();
						Files.write(new File(reports, "report-" + (++reportCount) + ".txt").toPath(), request);
					}
					answer = "OK";
				} else if (path.equals("/php/gcm/SetDevice.php")) {
					synchronized (ServiceServer.this) {
						reports.mkdirs();
						Files.write(new File(reports, "device-" + (++reportCount) + ".xml").toPath(), request);
					}
					answer = "<response><result>registered</result></response>";
				} else {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** The base URL the engine's service requests are pointed at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws IOException {
		ServiceServer serviceServer = new ServiceServer(new File(args[0]));
		serviceServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8766);
		System.out.println("Service stand-in at " + serviceServer.getUrl() + ", reports in " + args[0]);
	}
}
