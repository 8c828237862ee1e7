package com.torrofen.printservice.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrofen.printservice.PrinterManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The engine's HTTP request (licence check, feedback, SOAP to printers) against a loopback server
 * that answers with what it received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		PrinterManager.appContext = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ exchange.getRequestHeaders().getFirst("User-Agent") + " " + new String(body, "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postSendsTheFormAndReadsTheAnswer() {
		Request request = Request.create(RuntimeEnvironment.getApplication());
		request.addFormParam("company", "a b&c");
		request.post(base + "/check");
		request.logResponse();
		assertTrue(request.isSuccessful());
		assertEquals("POST application/x-www-form-urlencoded Android_PrintService_"
				+ RuntimeEnvironment.getApplication().getPackageName() + "_" + request.getAppVersion() + " company=a+b%26c", request.readBody());
		request.disconnect();
	}

	@Test
	public void errorStatusLeavesNoBody() {
		Request request = Request.create(RuntimeEnvironment.getApplication());
		request.get(base + "/missing");
		request.logResponse();
		assertTrue(request.isNotFound());
		assertNull(request.readBody());
	}
}
