package com.torrofen.printservice.protocol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.stub.StandInPrinter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * IppClient as TransportIpp drives it, against the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IppClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter printer;

	@Before
	public void setUp() {
		PrinterManager.appContext = RuntimeEnvironment.getApplication(); // its advanced settings
	}

	@After
	public void tearDown() {
		if (printer != null) {
			printer.close();
		}
	}

	private TransportIpp startPrinter() throws IOException {
		printer = new StandInPrinter(folder.newFolder());
		return new TransportIpp("printer", "ipp://127.0.0.1:" + printer.startIpp(0) + "/printers/queue", "PH4Android");
	}

	@Test
	public void printerCheckReadsTheAttributesAndPrintsNothing() throws Exception {
		TransportIpp transport = startPrinter();
		transport.openStream(true); // Get-Printer-Attributes, its status read at once
		assertNull(transport.getError());
		transport.close2();
		assertEquals(0, printer.getJobs().size());
	}

	@Test
	public void errorStatusBecomesTheTransportError() throws Exception {
		TransportIpp transport = startPrinter();
		printer.ippStatus = 0x0507;
		transport.openStream(false).write("page".getBytes());
		assertEquals("Error: Can't print. IPP error 1287", transport.getError());
		transport.close2();
		assertEquals(0, printer.getJobs().size());
	}

	@Test
	public void upgradeRequiredIsReportedAndTheRetryStaysUpgraded() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(426, -1);
			exchange.close();
		});
		server.start();
		try {
			TransportIpp transport = new TransportIpp("printer", "ipp://127.0.0.1:" + server.getAddress().getPort() + "/ipp", "PH4Android");
			transport.openStream(false).write("page".getBytes());
			try {
				transport.getError();
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
				assertTrue(e.getMessage().indexOf("HTTP error 426") > 0);
			}
			assertFalse(transport.isAvailable());
			transport.setReady(true);
			transport.close2();
			try {
				transport.openStream(false); // the job again, now over TLS
			} catch (Exception e) {
				// the test server speaks no TLS
			}
			assertTrue(transport.isAvailable());
		} finally {
			server.stop(0);
		}
	}
}
