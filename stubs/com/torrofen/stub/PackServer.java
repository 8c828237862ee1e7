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
import java.nio.file.Files;

/**
 * Stand-in for the driver-pack server: serves the files of a folder over HTTP on loopback, so
 * GET /libpacks/drv_escpr_1_0_x86.zip answers the folder's drv_escpr_1_0_x86.zip, and a missing
 * file answers 404. The engine is pointed at it by the system property "printservice.libpacks"
 * (e.g. http://127.0.0.1:8765/libpacks/). Run: java com.torrofen.stub.PackServer folder [port].
 */
public class PackServer implements Closeable {

	private final File root;
	private HttpServer server;

	public PackServer(File root) {
		this.root = root;
	}

	/** Starts on the port (0 for any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
		server.createContext("/libpacks/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().substring("/libpacks/".length());
				File file = new File(root, name);
				if (name.contains("/") || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** The base URL the engine's pack URLs are pointed at. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/libpacks/";
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws IOException {
		PackServer packServer = new PackServer(new File(args[0]));
		packServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8765);
		System.out.println("Serving driver packs from " + args[0] + " at " + packServer.getUrl());
	}
}
