package com.torrofen.printservice.core;

import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.connection.BusinessConnection;
import com.torrofen.printservice.core.connection.PtpConnection;
import com.torrofen.printservice.core.connection.StarMicronicsConnection;
import com.torrofen.printservice.core.internal.AbleSystemsProvider;
import com.torrofen.printservice.core.internal.BrotherHbpDriver;
import com.torrofen.printservice.core.internal.BrotherPjMwDriver;
import com.torrofen.printservice.core.internal.BusinessDriver;
import com.torrofen.printservice.core.internal.CanonCaptDriver;
import com.torrofen.printservice.core.internal.CanonIvecDriver;
import com.torrofen.printservice.core.internal.DatamaxPrinterFamily;
import com.torrofen.printservice.core.internal.EscPosPrinterFamily;
import com.torrofen.printservice.core.internal.EscprDriverFamily;
import com.torrofen.printservice.core.internal.FujitsuPrinterFamily;
import com.torrofen.printservice.core.internal.GutenprintDriverFamily;
import com.torrofen.printservice.core.internal.GwpPrinterFamily;
import com.torrofen.printservice.core.internal.InternalOplDriver;
import com.torrofen.printservice.core.internal.InternalPrintHandDriver;
import com.torrofen.printservice.core.internal.InternalPrtDriver;
import com.torrofen.printservice.core.internal.InternalRegoDriver;
import com.torrofen.printservice.core.internal.N5PrinterFamily;
import com.torrofen.printservice.core.internal.OkiMlPrinterFamily;
import com.torrofen.printservice.core.internal.SplixDriver;
import com.torrofen.printservice.core.internal.SprtDriver;
import com.torrofen.printservice.core.internal.StarMicronicsProvider;
import com.torrofen.printservice.core.internal.TscProvider;
import com.torrofen.printservice.core.internal.UrfProvider;
import com.torrofen.printservice.core.internal.WoosimProvider;
import com.torrofen.printservice.core.internal.ZebraProvider;
import com.torrofen.printservice.core.transport.TransportN5;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.discover.BusinessDiscovery;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.SoapRequest;
import com.torrofen.stub.PackServer;
import com.torrofen.stub.StandInPrinter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vendor.n5.driver.RasterPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A page drawn in the test goes from a printer's driver entry (chosen by make and model through
 * the pack manager) through core.Printer.submitPrintJob and the printer's connection; the stand-in
 * printer stores what the driver made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverPrintTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DriverTestSupport support;
	private StandInPrinter standIn;
	private int port;

	@Before
	public void setUp() throws Exception {
		support = new DriverTestSupport();
		standIn = new StandInPrinter(folder.newFolder());
		port = standIn.startRaw(0);
	}

	@After
	public void tearDown() {
		standIn.close();
	}

	/** Prints the page through the family's entry for the model; returns the bytes stored. */
	private byte[] print(Printer printer, Class<?> family) throws Exception {
		DriverEntry entry = support.entry(printer, family);
		printer.applyOptionSet(support.packs.createDriver(entry, printer.transports.get(0).createTransport()));
		DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
		assertEquals(printer.model + ": " + listener.detail + " " + listener.detail.getMessage(), PrintResult.OK, listener.result);
		List<File> jobs = standIn.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		return Files.readAllBytes(jobs.get(0).toPath());
	}

	private byte[] print(String model, Class<?> family) throws Exception {
		return print(DriverTestSupport.rawPrinter(model, port), family);
	}

	private static void assertStarts(String model, byte[] expected, byte[] data) {
		byte[] head = new byte[expected.length];
		System.arraycopy(data, 0, head, 0, Math.min(data.length, head.length));
		assertArrayEquals(model, expected, head);
	}

	private static boolean contains(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return true;
		}
		return false;
	}

	@Test
	public void receiptPrintersGetEscPosRasterImages() throws Exception {
		byte[] data = print("Epson TM-P80", EscPosPrinterFamily.class);
		// ESC @, GS v 0 with 72 bytes (576 dots) a line, then a feed and cut (GS V 65 0)
		assertStarts("ESC/POS", new byte[] { 0x1b, '@', 0x1d, 'v', '0', 0, 72, 0 }, data);
		assertTrue(contains(data, new byte[] { 0x1d, 'V', 65, 0 }));
		// the page's black block: its first line starts with set dots
		assertEquals((byte) 0xff, data[10]);
	}

	@Test
	public void labelPrintersGetTheirCommandLanguages() throws Exception {
		byte[] tspl = print("TSC Alpha-4L", TscProvider.class);
		String text = new String(tspl, "ISO-8859-1");
		assertTrue(text.startsWith("SIZE "));
		assertTrue(text.contains("BITMAP 0,0,"));
		assertTrue(text.contains("PRINT "));
		standIn.close();
		standIn = new StandInPrinter(folder.newFolder());
		port = standIn.startRaw(0);
		assertTrue(new String(print("Zebra QLn220", ZebraProvider.class), "ISO-8859-1").startsWith("! 0 "));
	}

	@Test
	public void dotPrintersGetBitImageCommands() throws Exception {
		String[] models = { "Datamax O'Neil", "Woosim WSP-R240", "PRT MPT-II", "Rego RG-MTP58B", "Ap1310-DCBT", "Kodak ESP 3.2" };
		Class<?>[] families = { DatamaxPrinterFamily.class, WoosimProvider.class, InternalPrtDriver.class, InternalRegoDriver.class, AbleSystemsProvider.class, InternalOplDriver.class };
		byte[][] starts = { { 0x1b, '@', 0x1b, 'B' }, { 0x1b, '@', 0x1b, 'L' }, { 0x1b, '3', 0, 0x1b, '*' }, { 0x1d, 'D' }, { 0x1b, 0x18, 0x1b, '@' }, "OPL PAGE ".getBytes("US-ASCII") };
		for (int i = 0; i < models.length; i++) {
			standIn.close();
			standIn = new StandInPrinter(folder.newFolder());
			port = standIn.startRaw(0);
			assertStarts(models[i], starts[i], print(models[i], families[i]));
		}
	}

	/** Serves the pack of the entries from a stand-in pack server, which the caller closes. */
	private PackServer serve(String pack, String... entries) throws Exception {
		File packs = folder.newFolder();
		DriverTestSupport.writePack(new File(packs, pack + "_" + DriverPackManager.getLibSuffix(support.context, true, false) + ".zip"), entries);
		PackServer server = new PackServer(packs);
		server.start(0);
		System.setProperty("printservice.libpacks", server.getUrl());
		return server;
	}

	/** Installs the pack of the family's entry for the model from a stand-in pack server. */
	private void install(Printer printer, Class<?> family, String pack, String... entries) throws Exception {
		PackServer server = serve(pack, entries);
		try {
			assertTrue(support.packs.ensureInstalled(support.entry(printer, family), true, DriverTestSupport.NO_PROGRESS));
		} finally {
			server.close();
			System.clearProperty("printservice.libpacks");
		}
	}

	@Test
	public void packExecutablesGetThePage() throws Exception {
		// The packs' ESC/P-R renderer and SpliX filter are native executables: stand-ins that copy
		// their input let the drivers' own parts run (start them, feed them, pump their output).
		Printer epson = DriverTestSupport.rawPrinter("EPSON XP-410 Series", port);
		install(epson, EscprDriverFamily.class, "drv_escpr_1_0", "phone/escpr", "#!/bin/sh\ncat\n");
		byte[] rows = print(epson, EscprDriverFamily.class);
		// the page's rows, its black block first
		assertEquals(0, rows[0]);
		assertTrue(contains(rows, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff }));

		standIn.close();
		standIn = new StandInPrinter(folder.newFolder());
		port = standIn.startRaw(0);
		Printer samsung = DriverTestSupport.rawPrinter("Samsung ML-2160 Series", port);
		install(samsung, SplixDriver.class, "drv_splix_2_0", "phone/rastertoqpdl", "#!/bin/sh\ncat\n", "phone/ppd/", "", "phone/ppd/ml2160.ppd", "*ColorDevice: False\n");
		byte[] raster = print(samsung, SplixDriver.class);
		// CUPS raster: sync word, then a gray page header (8 bits a pixel, 150 dpi)
		assertStarts("SpliX", "RaS3".getBytes("US-ASCII"), raster);
		ByteBuffer header = ByteBuffer.wrap(raster, 4, 1796);
		assertEquals(150, header.getInt(4 + 276));
		assertEquals(8, header.getInt(4 + 388));
		assertEquals(0, header.getInt(4 + 400));

		// the Gutenprint IJS server: a stand-in that answers the IJS exchange
		standIn.close();
		standIn = new StandInPrinter(folder.newFolder());
		port = standIn.startRaw(0);
		Printer canon = DriverTestSupport.rawPrinter("Canon PIXMA MP600", port);
		install(canon, GutenprintDriverFamily.class, "drv_gutenprint_5_2_9", "phone/ijsgutenprint", "#!/bin/sh\nexec '"
				+ System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path") + "' com.torrofen.stub.IjsServer\n");
		byte[] data = print(canon, GutenprintDriverFamily.class);
		assertTrue(contains(data, new byte[] { 0, 0, 0, 0, 0, 0 }));
		assertTrue(contains(data, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff }));
	}

	/** The pages of a job the argument-echoing renderer stand-in made: rows of the width and height it was given. */
	private static int renderedPages(byte[] data, String expectedArgs) throws Exception {
		String text = new String(data, "ISO-8859-1");
		String header = text.substring(0, text.indexOf('\n') + 1);
		assertTrue(header, header.endsWith(expectedArgs + "|\n"));
		String[] args = header.split("\\|");
		int width = Integer.parseInt(args[2]), height = Integer.parseInt(args[3]);
		long page = (long) height * ((width * 3 + 3) / 4 * 4);
		assertEquals(0, (data.length - header.length()) % page);
		return (int) ((data.length - header.length()) / page);
	}

	@Test
	public void aDriverPacksRendererPrintsTwoJobsInARowWithChangedOptions() throws Exception {
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		PrinterManager manager = new PrinterManager(support.context, null);
		Printer printer = DriverTestSupport.rawPrinter("EPSON WF-3520 Series", port);
		PackServer server = serve("drv_escpr_1_0", "phone/escpr",
				"#!/bin/sh\nprintf 'WF-RENDER|'\nfor a in \"$@\"; do printf '%s|' \"$a\"; done\nprintf '\\n'\nexec cat\n");
		try {
			final AtomicReference<DriverHandleInfo> offered = new AtomicReference<DriverHandleInfo>();
			final CountDownLatch listed = new CountDownLatch(1);
			manager.loadDriverOptions(printer, new ListListener() {
				public void onStart() {
				}

				public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> drivers) {
					for (DriverHandleInfo info : drivers.get(printer.transports.get(0))) {
						if (info.getId().equals("drv_escpr|1.0|epson wf-3520 series|4")) {
							offered.set(info);
						}
					}
					listed.countDown();
				}
			});
			assertTrue(listed.await(10, TimeUnit.SECONDS));
			final AtomicReference<PrintResult> setUp = new AtomicReference<PrintResult>();
			final CountDownLatch done = new CountDownLatch(1);
			manager.setupDriver(printer, offered.get(), printer.transports.get(0), true, new ProgressListener() {
				public void onStart() {
				}

				public void onProgress(int percent) {
				}

				public void onFinished(PrintResult result) {
					setUp.set(result);
					done.countDown();
				}
			});
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals(PrintResult.OK, setUp.get());
		} finally {
			server.close();
			System.clearProperty("printservice.libpacks");
		}

		Vector<PrintPage> pages = DriverTestSupport.page();
		pages.addAll(DriverTestSupport.page());
		DriverTestSupport.Listener first = new DriverTestSupport.Listener();
		printer.submitPrintJob("job", pages, 1, first);
		assertTrue(first.done.await(180, TimeUnit.SECONDS));
		assertEquals(String.valueOf(first.detail.getMessage()), PrintResult.OK, first.result);
		assertEquals(2, renderedPages(Files.readAllBytes(standIn.awaitJobs(1, 5000).get(0).toPath()), "|letter|normal|None|auto"));

		for (String[] choice : new String[][] { { "paper", "legal" }, { "printoutmode", "draft" }, { "duplexmode", "DuplexNoTumble" }, { "tray", "manual" } }) {
			for (PrinterOption2 option : printer.getOptionItems()) {
				for (ParameterValue value : printer.getOptionValues(option)) {
					if (option.getId().equals(choice[0]) && value.getId().equals(choice[1])) {
						printer.setOptionValue(option, value);
					}
				}
			}
		}
		DriverTestSupport.Listener second = new DriverTestSupport.Listener();
		printer.submitPrintJob("job", pages, 2, second);
		assertTrue(second.done.await(180, TimeUnit.SECONDS));
		assertEquals(String.valueOf(second.detail.getMessage()), PrintResult.OK, second.result);
		assertEquals(4, renderedPages(Files.readAllBytes(standIn.awaitJobs(2, 5000).get(1).toPath()), "|legal|draft|DuplexNoTumble|manual"));
	}

	@Test
	public void canonIvecSendsAnXmlJobWithJpegPages() throws Exception {
		byte[] data = print("Canon MG6400 Series", CanonIvecDriver.class);
		assertTrue(new String(data, 0, 5, "US-ASCII").equals("<?xml"));
		assertTrue(contains(data, new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff }));
	}

	@Test
	public void okiDotMatrixPrintsThePagePicture() throws Exception {
		byte[] data = print("OKI ML-320", OkiMlPrinterFamily.class);
		assertTrue(data.length > 100);
	}

	@Test
	public void starPrintersGetStarRasterThroughTheirPort() throws Exception {
		Printer printer = DriverTestSupport.printer("Star Micronics SM-T300", new StarMicronicsConnection("Star", "TCP:127.0.0.1:" + port));
		printer.capabilities.put("portName", "TCP:127.0.0.1:" + port);
		printer.capabilities.put("portSettings", "portable");
		byte[] data = print(printer, StarMicronicsProvider.class);
		// enter raster mode (ESC * r A), then raster lines "b n1 n2" of 72 bytes (576 dots)
		assertStarts("Star", new byte[] { 0x1b, '*', 'r', 'A', 'b', 72, 0 }, data);
		assertTrue(contains(data, new byte[] { 0x1b, '*', 'r', 'B' }));
	}

	@Test
	public void n5BuiltInPrinterGetsTheRows() throws Exception {
		System.setProperty("n5.printer.dir", folder.newFolder().getPath());
		Printer printer = DriverTestSupport.rawPrinter("N5", port);
		printer.ids.add("N5USB");
		DriverEntry entry = support.entry(printer, N5PrinterFamily.class);
		printer.applyOptionSet(support.packs.createDriver(entry, new TransportN5() { }));
		DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
		assertEquals(PrintResult.OK, listener.result);
		byte[] rows = Files.readAllBytes(RasterPrinter.getOutputFile().toPath());
		System.clearProperty("n5.printer.dir");
		assertTrue(rows.length > 0 && rows.length % 72 == 0);
		assertTrue(contains(rows, new byte[] { (byte) 0xff, (byte) 0xff }));
	}

	@Test
	public void desktopClientGetsAnXmlJobAndJpegPages() throws Exception {
		final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				String path = exchange.getRequestURI().getPath();
				received.put(path, body.toByteArray());
				byte[] answer = "/newjob".equals(path) ? "<data><job id=\"7\"/></data>".getBytes("UTF-8") : new byte[0];
				exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		try {
			String uri = "ptp://127.0.0.1:" + server.getAddress().getPort();
			org.w3c.dom.Element config = XmlUtils.parseDocument(new ByteArrayInputStream("<printer><details/></printer>".getBytes("UTF-8"))).getDocumentElement();
			Printer printer = DriverTestSupport.printer("Desktop", new PtpConnection("Desktop@host", uri, "token", config));
			DriverEntry entry = support.entry(printer, InternalPrintHandDriver.class);
			printer.applyOptionSet(support.packs.createDriver(entry, printer.transports.get(0).createTransport()));
			assertEquals("desktop", printer.getReadableName());
			DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
			assertEquals(PrintResult.OK, listener.result);
			assertTrue(new String(received.get("/newjob"), "UTF-8").contains("<job>"));
			byte[] page = received.get("/post");
			assertEquals((byte) 0xff, page[0]);
			assertEquals((byte) 0xd8, page[1]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void businessServerGetsTheJobAndItsJpegPages() throws Exception {
		final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		final String base = "http://127.0.0.1:";
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				try {
					byte[] answer = new byte[0];
					if (exchange.getRequestURI().getPath().equals("/service")) {
						SoapRequest request = SoapRequest.fromEnvelope(exchange.getRequestBody());
						received.put(request.getMethod(), XmlUtils.getText(request.getRoot(), "token").getBytes("UTF-8"));
						SoapRequest reply = request.answer("data");
						reply.getRoot().setAttribute("success", "true");
						XmlUtils.addElement(reply.getRoot(), "job").setAttribute("id", "42");
						XmlUtils.addTextElement(reply.getRoot(), "post-address", base + server.getAddress().getPort() + "/post");
						answer = reply.toEnvelope();
					} else {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						InputStream in = exchange.getRequestBody();
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							body.write(buffer, 0, n);
						}
						received.put("page " + exchange.getRequestHeaders().getFirst("PA-Job") + " " + exchange.getRequestHeaders().getFirst("PA-Page"), body.toByteArray());
					}
					exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				} catch (Exception e) {
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
				}
			}
		});
		server.start();
		try {
			BusinessDiscovery.serverUrl = base + server.getAddress().getPort() + "/service";
			org.w3c.dom.Element config = XmlUtils.parseDocument(new ByteArrayInputStream("<printer><details><capabilities color=\"1\"/></details></printer>".getBytes("UTF-8"))).getDocumentElement();
			Printer printer = DriverTestSupport.printer("Office", new BusinessConnection("Office", BusinessDiscovery.serverUrl, false, "user", "session-token", config));
			DriverEntry entry = support.entry(printer, BusinessDriver.class);
			printer.applyOptionSet(support.packs.createDriver(entry, printer.transports.get(0).createTransport()));
			assertEquals("Business printers driver", printer.getReadableName());
			DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
			assertEquals(PrintResult.OK, listener.result);
			assertEquals("session-token", new String(received.get("PrePostJob2"), "UTF-8"));
			byte[] page = received.get("page 42 1/1");
			assertEquals((byte) 0xff, page[0]);
			assertEquals((byte) 0xd8, page[1]);
			assertTrue(received.containsKey("UpdateJob"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void driversWithBlankResolutionsEndInAnInternalError() throws Exception {
		String[] models = { "Canon LBP6000", "Brother DCP-J140W", "Brother PJ-663", "Fujitsu FTP-628", "SPRT T10", "Generic URF" };
		Class<?>[] families = { CanonCaptDriver.class, BrotherHbpDriver.class, BrotherPjMwDriver.class, FujitsuPrinterFamily.class, SprtDriver.class, UrfProvider.class };
		for (int i = 0; i < models.length; i++) {
			Printer printer = DriverTestSupport.rawPrinter(models[i], port);
			printer.capabilities.put("URF", "W8,SRGB24,RS300");
			printer.applyOptionSet(support.packs.createDriver(support.entry(printer, families[i]), printer.transports.get(0).createTransport()));
			DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
			assertEquals(models[i], PrintResult.PRINTING_ERROR, listener.result);
			assertEquals(models[i], Result.ERROR_INTERNAL, listener.detail);
		}
		assertEquals(0, standIn.getJobs().size());
	}

	@Test
	public void aSavedDriverWithoutItsModelEndsUnsupported() throws Exception {
		Printer printer = DriverTestSupport.rawPrinter("Brother DCP-J140W", port);
		printer.driverName = "internal|||generic_hbp_jpeg";
		printer.applyOptionSet(support.packs.findDriver(printer.transports.get(0), printer, null));
		DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
		assertEquals(PrintResult.PRINTING_ERROR, listener.result);
		assertEquals(Result.ERROR_PRINTER_UNSUPPORTED, listener.detail);
		// a printer with no driver at all
		listener = DriverTestSupport.print(DriverTestSupport.rawPrinter("Brother DCP-J140W", port));
		assertEquals(PrintResult.PRINTING_ERROR, listener.result);
		assertEquals(Result.ERROR_INTERNAL, listener.detail);
	}
}
