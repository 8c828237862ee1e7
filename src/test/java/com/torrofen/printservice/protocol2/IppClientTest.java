package com.torrofen.printservice.protocol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.stub.StandInPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
		transport.close();
		assertEquals(0, printer.getJobs().size());
	}

	@Test
	public void errorStatusBecomesTheTransportError() throws Exception {
		TransportIpp transport = startPrinter();
		printer.ippStatus = 0x0507;
		transport.openStream(false).write("page".getBytes());
		assertEquals("Error: Can't print. IPP error 1287", transport.getError());
		transport.close();
		assertEquals(0, printer.getJobs().size());
	}

	@Test
	public void upgradeRequiredIsReportedAndTheRetryStaysUpgraded() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int[] first = {-1};
			Thread peer = new Thread(() -> {
				try {
					try (Socket job = server.accept()) { // answered 426 once the chunked body has ended
						InputStream in = job.getInputStream();
						StringBuilder seen = new StringBuilder();
						for (int c; !seen.toString().endsWith("\r\n0\r\n\r\n") && (c = in.read()) >= 0;) {
							seen.append((char) c);
						}
						job.getOutputStream().write("HTTP/1.1 426 Upgrade Required\r\nContent-Length: 0\r\n\r\n".getBytes());
					}
					try (Socket retry = server.accept()) { // its first byte, then closed: no TLS is spoken here
						first[0] = retry.getInputStream().read();
					}
				} catch (IOException e) {
					// the test's asserts tell
				}
			});
			peer.start();
			TransportIpp transport = new TransportIpp("printer", "ipp://127.0.0.1:" + server.getLocalPort() + "/ipp", "PH4Android");
			transport.openStream(false).write("page".getBytes());
			try {
				transport.getError();
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
				assertTrue(e.getMessage().indexOf("HTTP error 426") > 0);
			}
			assertFalse(transport.isUpgraded());
			transport.setUpgraded(true);
			transport.close();
			try {
				transport.openStream(false); // the job again, now over TLS
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
			}
			server.close(); // the retry was taken before its handshake failed
			peer.join();
			assertEquals(0x16, first[0]); // a TLS handshake record
			assertTrue(transport.isUpgraded());
		}
	}
}
