package com.torrofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.log.SoapRequest;

import org.w3c.dom.Element;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a business print server (a server that can't be had), on loopback: SOAP calls
 * with the document in their parameter, as the engine's SoapRequest writes them. GetPrinters
 * checks the login it was given and lists the printers it was given with a session token;
 * RegisterClient records the workstation and answers its client id. A wrong login is answered
 * success="false" with a message.
 */
public class BusinessPrintServer implements Closeable {

	private final HttpServer server;
	private final String login;
	private final String password;
	private final List<String[]> printers = new ArrayList<String[]>();
	public final List<String> registered = new ArrayList<String>();

	public BusinessPrintServer(String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
				}
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	/** A printer the server shares: its queue name, model and whether it prints in colour. */
	public synchronized void addPrinter(String name, String model, boolean color) {
		printers.add(new String[] { name, model, color ? "1" : "0" });
	}

	private synchronized void answer(HttpExchange exchange) throws Exception {
		SoapRequest request = SoapRequest.fromEnvelope(exchange.getRequestBody());
		Element in = request.getRoot();
		SoapRequest answer = request.answer("data");
		Element out = answer.getRoot();
		boolean known = login.equals(XmlUtils.getText(in, "login")) && password.equals(XmlUtils.getText(in, "password"));
		out.setAttribute("success", String.valueOf(known));
		if (!known) {
			XmlUtils.addTextElement(out, "message", "Unknown user or wrong password");
		} else if (request.getMethod().equals("RegisterClient")) {
			registered.add(XmlUtils.getText(in, "workstation-id"));
			XmlUtils.addTextElement(out, "client-id", "client-" + registered.size());
		} else if (request.getMethod().equals("GetPrinters")) {
			XmlUtils.addTextElement(out, "token", UUID.randomUUID().toString());
			for (String[] p : printers) {
				Element printer = XmlUtils.addElement(out, "printer");
				XmlUtils.addTextElement(printer, "name", p[0]);
				XmlUtils.addTextElement(printer, "model", p[1]);
				XmlUtils.addTextElement(printer, "description", p[1] + " on " + getUrl());
				Element details = XmlUtils.addElement(printer, "details");
				XmlUtils.addElement(details, "capabilities").setAttribute("color", p[2]);
			}
		} else {
			out.setAttribute("success", "false");
			XmlUtils.addTextElement(out, "message", "Unknown call " + request.getMethod());
		}
		byte[] body = answer.toEnvelope();
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}

}
