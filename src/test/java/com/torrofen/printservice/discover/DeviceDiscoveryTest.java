package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.core.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth and Wi-Fi Direct discovery list the devices set up on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class DeviceDiscoveryTest {

	private Context context;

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

	/** Robolectric's Wi-Fi P2P shadow leaves peer discovery out; this one records it. */
	@Implements(WifiP2pManager.class)
	public static class ShadowPeerDiscovery extends ShadowWifiP2pManager {
		static volatile boolean discovering;

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			discovering = true;
		}

		@Implementation
		protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			discovering = false;
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (where broadcasts arrive) until the recorder holds count printers. */
	private static void awaitPrinters(Recorder recorder, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (recorder.printers.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(count, recorder.printers.size());
	}

	@Test
	public void bluetoothListsPairedAndFoundDevices() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName("Paired Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Found Printer");
		shadowOf(found).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x0680)));
		assertTrue(BluetoothDiscover.isAvailable(context));

		Recorder recorder = new Recorder();
		BluetoothDiscover discover = new BluetoothDiscover(context, 60000, recorder, null);
		discover.start();
		awaitPrinters(recorder, 1);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		awaitPrinters(recorder, 2);
		Printer printer = (Printer) recorder.printers.get(1);
		assertEquals("Found Printer", printer.title);
		assertEquals(1, printer.type);
		assertEquals("66:77:88:99:AA:BB", printer.transports.get(0).uri);

		discover.destroy();
		assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
		assertEquals(PrintResult.OK, recorder.result);
	}

	@Test
	public void bluetoothIsUnavailableWhileTheAdapterIsOff() {
		BluetoothAdapter.getDefaultAdapter().disable();
		assertTrue(!BluetoothDiscover.isAvailable(context));
	}

	@Test
	@Config(shadows = ShadowPeerDiscovery.class)
	public void wifiDirectListsPeersOfThePrinterCategory() throws Exception {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		assertTrue(WifiDirectDiscover.isAvailable(context));
		Recorder recorder = new Recorder();
		WifiDirectDiscover discover = new WifiDirectDiscover(context, 60000, recorder, null);
		discover.start();
		// the discovery listens for peers before it asks for them
		for (long end = System.currentTimeMillis() + 20000; !ShadowPeerDiscovery.discovering && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertTrue(ShadowPeerDiscovery.discovering);

		WifiP2pDeviceList peers = new WifiP2pDeviceList();
		String[][] devices = { { "P2P Printer", "02:00:00:00:00:01", "3-0050F204-1" }, { "Phone", "02:00:00:00:00:02", "10-0050F204-5" } };
		for (String[] d : devices) {
			WifiP2pDevice device = new WifiP2pDevice();
			device.deviceName = d[0];
			device.deviceAddress = d[1];
			device.primaryDeviceType = d[2];
			ReflectionHelpers.callInstanceMethod(peers, "update", ClassParameter.from(WifiP2pDevice.class, device));
		}
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
		awaitPrinters(recorder, 1);
		Printer printer = (Printer) recorder.printers.get(0);
		assertEquals("P2P Printer", printer.title);
		assertEquals(12, printer.type);
		assertEquals("02:00:00:00:00:01", printer.transports.get(0).uri);

		discover.destroy();
		assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
		assertTrue(!ShadowPeerDiscovery.discovering);
	}

}
