package com.torrofen.printservice.protocol2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrofen.stub.StandInPrinter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IppClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter printer;
	private IppClient client;

	@Before
	public void setUp() throws Exception {
		printer = new StandInPrinter(folder.newFolder());
		client = new IppClient("ipp://127.0.0.1:" + printer.startIpp(0) + "/printers/queue", "PH4Android");
	}

	@After
	public void tearDown() {
		client.close();
		printer.close();
	}

	private ProtocolMessage printJob() {
		ProtocolMessage request = new ProtocolMessage(ProtocolMessage.TAG_2);
		request.sectionOne.add(new ProtocolField((byte) 71, "attributes-charset", "utf-8"));
		request.sectionOne.add(new ProtocolField((byte) 72, "attributes-natural-language", "en-us"));
		request.sectionOne.add(new ProtocolField((byte) 69, "printer-uri", client.getUri()));
		return request;
	}

	@Test
	public void printJobDeliversTheDocumentAndReadsTheJobId() throws Exception {
		byte[] document = new byte[20000];
		for (int i = 0; i < document.length; i++) {
			document[i] = (byte) (i * 13);
		}
		ProtocolMessage request = printJob();
		OutputStream out = client.sendRequest(request);
		out.write(document);

		ProtocolMessage response = client.getResponse();
		assertEquals(0, response.type);
		assertEquals(request.serial, response.serial);
		assertArrayEquals("job-id".getBytes(), response.sectionTwo.get(0).nameBytes);
		List<File> jobs = printer.getJobs();
		assertEquals(1, jobs.size());
		assertArrayEquals(document, Files.readAllBytes(jobs.get(0).toPath()));
	}

	@Test
	public void errorStatusComesBackAsTheResponseType() throws Exception {
		printer.ippStatus = 0x0507;
		client.sendRequest(printJob()).write("page".getBytes());
		assertEquals(0x0507, client.getResponse().type);
		assertEquals(0, printer.getJobs().size());
	}

	@Test
	public void httpRefusalNamesItsStatusForTheUpgradeRetry() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(426, -1);
			exchange.close();
		});
		server.start();
		try {
			IppClient upgrade = new IppClient("ipp://127.0.0.1:" + server.getAddress().getPort() + "/ipp", "PH4Android");
			upgrade.sendRequest(printJob());
			try {
				upgrade.getResponse();
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
				assertTrue(e.getMessage().indexOf("HTTP error 426") > 0);
			}
		} finally {
			server.stop(0);
		}
	}
}
