package com.torrofen.printservice.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.connection.BjnpConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.IppConnection;
import com.torrofen.printservice.core.connection.LpdConnection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.connection.WrptConnection;
import com.torrofen.printservice.core.driver.GenericPdfDriver;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.Account;
import com.torrofen.stub.StandInPrinter;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A printer set up by hand (type 6, with the URI the manual setup builds), saved as a printers.xml
 * entry and loaded back, prints through its connection's transport to the stand-in printer; a
 * printer that refuses ends the connection check in the result the code names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkPrinterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private final byte[] job = new byte[10000];

	@Before
	public void setUp() throws Exception {
		PrinterManager.appContext = RuntimeEnvironment.getApplication();
		standIn = new StandInPrinter(folder.newFolder());
		for (int i = 0; i < job.length; i++) {
			job[i] = (byte) (i * 31);
		}
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	/** The printer as the store reloads it from its printers.xml entry. */
	private Printer reload(Connection connection) throws Exception {
		Printer printer = new Printer(6);
		printer.title = "Office";
		printer.ids.add(connection.name);
		printer.owner = new Account();
		printer.addTransport(connection);
		Document document = XmlUtils.newDocument();
		Element root = document.createElement("printers");
		document.appendChild(root);
		printer.saveToXml(root);
		return new Printer(XmlUtils.getChild(root, "printer"));
	}

	private void printAndCheck(Connection connection) throws Exception {
		TransportBase transport = reload(connection).transports.get(0).createTransport();
		OutputStream stream = transport.openStream(false);
		stream.write(job);
		stream.flush();
		assertNull(transport.getError());
		transport.close();
		List<File> jobs = standIn.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		assertArrayEquals(job, Files.readAllBytes(jobs.get(0).toPath()));
	}

	private PrintResult connect(Connection connection) throws Exception {
		Printer printer = reload(connection);
		printer.applyOptionSet(new GenericPdfDriver(RuntimeEnvironment.getApplication()));
		final BlockingQueue<PrintResult> results = new ArrayBlockingQueue<PrintResult>(1);
		printer.connectTransport(0, new ProgressListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onFinished(PrintResult result) {
				results.add(result);
			}
		});
		return results.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void rawSocketJob() throws Exception {
		printAndCheck(new RawConnection("raw", "pdl://127.0.0.1:" + standIn.startRaw(0)));
	}

	@Test
	public void lpdJob() throws Exception {
		printAndCheck(new LpdConnection("lpd", "lpd://127.0.0.1:" + standIn.startLpd(0) + "/queue"));
	}

	@Test
	public void ippJob() throws Exception {
		printAndCheck(new IppConnection("ipp", "ipp://127.0.0.1:" + standIn.startIpp(0) + "/ipp/print", "PH4Android"));
	}

	@Test
	public void bjnpJob() throws Exception {
		printAndCheck(new BjnpConnection("bjnp", "bjnp://127.0.0.1:" + standIn.startBjnp(0)));
	}

	@Test
	public void wprtJob() throws Exception {
		printAndCheck(new WrptConnection("wprt", "wprt://127.0.0.1:" + standIn.startWprt(0) + "/print"));
	}

	@Test
	public void lpdRefusalEndsInTransportError() throws Exception {
		standIn.lpdRefusal = 1;
		PrintResult result = connect(new LpdConnection("lpd", "lpd://127.0.0.1:" + standIn.startLpd(0) + "/queue"));
		assertEquals(PrintResult.SETUP_ERROR, result);
		assertEquals(Result.ERROR_TRANSPORT, result.getType());
		assertEquals("Error: LPD error 1", result.getType().getMessage());
	}

	@Test
	public void closedPortEndsInTransportError() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		PrintResult result = connect(new RawConnection("raw", "pdl://127.0.0.1:" + port));
		assertEquals(PrintResult.SETUP_ERROR, result);
		assertEquals(Result.ERROR_TRANSPORT, result.getType());
	}
}
