package com.torrofen.printservice.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.bluetooth.BluetoothSocketWrapper;
import com.torrofen.printservice.core.connection.CloudConnection;
import com.torrofen.printservice.core.connection.SecureBluetoothConnection;
import com.torrofen.printservice.core.internal.CloudDriver;
import com.torrofen.printservice.core.internal.InternalPrintStikDriver;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportUsb;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.CloudPrintServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page printed through drivers that reach their printer other than by a network socket: the
 * PrintStik over Bluetooth, the cloud print service, the PDF printer's file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverLinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DriverTestSupport support;

	@Before
	public void setUp() {
		support = new DriverTestSupport();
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
	public void printStikGetsTheRowsOverBluetooth() throws Exception {
		// a paired PrintStik on Robolectric's Bluetooth, on the two-way link its driver reads the
		// printer's answers from (nothing in the engine makes that link yet: discovery gives
		// Bluetooth printers a one-way link, which the driver refuses)
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setName("PlanOn PrintStik");
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0x0680)));
		Printer printer = DriverTestSupport.printer("PlanOn PrintStik", new SecureBluetoothConnection("PlanOn PrintStik", device.getAddress()));
		TransportBase transport = printer.transports.get(0).createTransport();
		printer.applyOptionSet(support.packs.createDriver(support.entry(printer, InternalPrintStikDriver.class), transport));
		// the job is let go after its first rows: the printer's pace makes a whole page last a minute
		DriverTestSupport.Listener listener = new DriverTestSupport.Listener() {
			volatile boolean enough;

			@Override
			public void onPageProgress(int page, int percent) {
				enough = percent >= 1;
			}

			@Override
			public boolean isCancelled() {
				return enough;
			}
		};
		printer.submitPrintJob("job", DriverTestSupport.page(), 1, listener);
		Field session = TransportUsb.class.getDeclaredField("session");
		session.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		while (session.get(transport) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Field socket = BluetoothSocketWrapper.class.getDeclaredField("socket");
		socket.setAccessible(true);
		ShadowBluetoothSocket link = shadowOf((BluetoothSocket) socket.get(session.get(transport)));
		// the printer's 6-byte answers to each block of four rows
		link.getInputStreamFeeder().write(new byte[6 * 100]);
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		byte[] buffer = new byte[864];
		end = System.currentTimeMillis() + 10000;
		while (rows.size() < 4 * 864 && System.currentTimeMillis() < end) {
			int ready = link.getOutputStreamSink().available();
			if (ready > 0) {
				rows.write(buffer, 0, link.getOutputStreamSink().read(buffer, 0, Math.min(ready, buffer.length)));
			} else {
				Thread.sleep(10);
			}
		}
		assertTrue(listener.done.await(20, TimeUnit.SECONDS));
		assertEquals(PrintResult.CANCEL, listener.result);
		// 1728 dots a row, a bit each: the page's black block makes the first 200 dots black
		byte[] row = Arrays.copyOf(rows.toByteArray(), 216);
		byte[] expected = new byte[216];
		Arrays.fill(expected, 0, 25, (byte) 0xff);
		assertArrayEquals(expected, row);
	}

	@Test
	public void cloudPrintServiceGetsThePdfOfThePage() throws Exception {
		CloudPrintServer cloud = new CloudPrintServer("refresh-1");
		try {
			cloud.addPrinter("p1", "Acme Jet 100", "Office Jet", "0");
			System.setProperty("printservice.cloudprint", cloud.getUrl() + "/cloudprint");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(support.context);
			prefs.edit().putString("cloud_token", cloud.issueToken()).commit();
			// the printer as cloud discovery makes it
			Printer printer = DriverTestSupport.printer("Acme Jet 100", new CloudConnection("p1@cloudprint.google.", cloud.getUrl() + "/cloudprint/submit", "account", prefs, false));
			DriverEntry entry = support.entry(printer, CloudDriver.class);
			printer.applyOptionSet(support.packs.createDriver(entry, printer.transports.get(0).createTransport()));
			assertEquals("Google cloud driver", printer.getReadableName());
			DriverTestSupport.Listener listener = DriverTestSupport.print(printer);
			assertEquals(String.valueOf(listener.detail.getMessage()), PrintResult.OK, listener.result);
			byte[] pdf = cloud.getJobs().get(0);
			assertArrayEquals("%PDF-1.4".getBytes("US-ASCII"), Arrays.copyOf(pdf, 8));
			assertTrue(contains(pdf, "/Filter/DCTDecode".getBytes("US-ASCII")));
			assertTrue(new String(pdf, "ISO-8859-1").endsWith("%%EOF\n"));
		} finally {
			cloud.close();
			System.clearProperty("printservice.cloudprint");
		}
	}

	@Test
	@Config(shadows = ShadowPdfDocument.class)
	public void pdfPrinterWritesThePagesToItsFile() throws Exception {
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		PrinterManager manager = new PrinterManager(support.context, null);
		manager.addPdfPrinter();
		Printer printer = (Printer) manager.getConnectedPrinter();
		assertEquals(11, printer.getType());
		// two copies of the page: two PDF pages
		DriverTestSupport.Listener listener = new DriverTestSupport.Listener();
		printer.submitPrintJob("job", DriverTestSupport.page(), 2, listener);
		assertTrue(listener.done.await(60, TimeUnit.SECONDS));
		assertEquals(PrintResult.OK, listener.result);
		File file = new File(Environment.getExternalStorageDirectory(), "file.pdf");
		byte[] pdf = Files.readAllBytes(file.toPath());
		String text = new String(pdf, "ISO-8859-1");
		assertTrue(text.startsWith("%PDF"));
		assertEquals(2, text.split("/Type/Page/").length - 1);
		// the first page's image: the page's black block in its top left corner on white
		int start = text.indexOf("stream\n", text.indexOf("/DCTDecode")) + 7;
		Bitmap image = BitmapFactory.decodeByteArray(pdf, start, text.indexOf("\nendstream", start) - start);
		assertEquals(Color.BLACK, image.getPixel(20, 20) & 0xfff0f0f0);
		assertEquals(Color.WHITE & 0xfff0f0f0, image.getPixel(image.getWidth() - 20, image.getHeight() - 20) & 0xfff0f0f0);
	}

	@Test
	public void cloudPrintBandsMeetWithoutGapsInAGermanLocale() throws Exception {
		CloudPrintServer cloud = new CloudPrintServer("refresh-1");
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			cloud.addPrinter("p1", "Acme Jet 100", "Office Jet", "0");
			System.setProperty("printservice.cloudprint", cloud.getUrl() + "/cloudprint");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(support.context);
			prefs.edit().putString("cloud_token", cloud.issueToken()).commit();
			Printer printer = DriverTestSupport.printer("Acme Jet 100", new CloudConnection("p1@cloudprint.google.", cloud.getUrl() + "/cloudprint/submit", "account", prefs, false));
			printer.applyOptionSet(support.packs.createDriver(support.entry(printer, CloudDriver.class), printer.transports.get(0).createTransport()));
			assertEquals(PrintResult.OK, DriverTestSupport.print(printer).result);
			byte[] pdf = cloud.getJobs().get(0);
			String text = new String(pdf, "ISO-8859-1");
			int start = text.indexOf(">>stream\r\n", text.indexOf("/FlateDecode")) + 10;
			String content = new String(new InflaterInputStream(new ByteArrayInputStream(pdf, start, pdf.length - start)).readAllBytes(), "ISO-8859-1");
			// each band (q width 0 0 height 0 y cm) reaches up to the one above it, the first to the page's top
			Matcher box = Pattern.compile("/MediaBox\\[0 0 \\S+ (\\S+)\\]").matcher(text);
			assertTrue(box.find());
			double top = Double.parseDouble(box.group(1));
			Matcher band = Pattern.compile("q \\S+ 0 0 (\\S+) 0 (\\S+) cm").matcher(content);
			int bands = 0;
			for (; band.find(); bands++) {
				assertEquals(content, top, Double.parseDouble(band.group(1)) + Double.parseDouble(band.group(2)), 0.011);
				top = Double.parseDouble(band.group(2));
			}
			assertTrue(bands > 1);
			assertEquals(0, top, 0);
		} finally {
			Locale.setDefault(locale);
			cloud.close();
			System.clearProperty("printservice.cloudprint");
		}
	}
}
