package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.stub.BjnpDiscoveryResponder;
import com.torrofen.stub.SnmpAgent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Discovery through PrinterManager's entries, as the SDK service calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class ManagerDiscoveryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private PrinterManager manager;

	static class Recorder implements PrinterCallback {
		volatile List<Printer2> printers = Collections.emptyList();
		volatile PrintResult result;
		final CountDownLatch finished = new CountDownLatch(1);

		@Override
		public void onStart() {
		}

		@Override
		public void onPrintersUpdated(List<Printer2> list) {
			printers = list;
		}

		@Override
		public void onFinished(PrintResult r) {
			result = r;
			finished.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		manager = new PrinterManager(context, null);
	}

	@Test
	public void quickDiscoveryStopsOnceItHasHits() throws Exception {
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Acme;MDL:Jet 100;", Collections.singletonMap("raw", 9100));
		BjnpDiscoveryResponder bjnp = new BjnpDiscoveryResponder(8611, "MFG:Canon;MDL:PIXMA;");
		try {
			Recorder recorder = new Recorder();
			assertTrue(manager.refreshDiscovery(recorder));
			assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
			// two printers (SNMP and BJNP) stop the quick discovery before its one-second timeout:
			// its listener marks the stop on hits by dropping its timeout
			assertEquals(-1, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "discoverListener"), "timeoutMs"));
			assertEquals(2, recorder.printers.size());
			assertEquals(PrintResult.OK, recorder.result);
		} finally {
			agent.close();
			bjnp.close();
		}
	}

	@Test
	public void usbDiscoveryListsAttachedPrinters() throws Exception {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbInterface storageInterface = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x04b8, 0x0e15, "TM-T20", printerInterface), true);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x0781, 0x5567, "Stick", storageInterface), true);

		Recorder recorder = new Recorder();
		manager.discoverUsb(recorder);
		assertTrue(recorder.finished.await(3, TimeUnit.SECONDS));
		assertEquals(1, recorder.printers.size());
		Printer printer = (Printer) recorder.printers.get(0);
		assertEquals("usb://" + "/dev/bus/usb/001/002|0|1|0", printer.transports.get(0).uri);
		assertTrue(printer.transports.get(0).name.contains(0x04b8 + "_" + 0x0e15));
	}

	private static UsbDevice usbDevice(String name, int vendor, int product, String productName, UsbInterface iface) throws Exception {
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new Parcelable[] { iface });
		Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
		Object noSerial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[] { serialReader }, (p, m, a) -> null);
		return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, name), ClassParameter.from(int.class, vendor),
				ClassParameter.from(int.class, product), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Maker"), ClassParameter.from(String.class, productName),
				ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }),
				ClassParameter.from(serialReader, noSerial), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false));
	}

}
