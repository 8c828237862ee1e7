package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrintPathTest;
import com.torrofen.printhand.ui.dialog.BannerAdDialog;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManagerTest;
import com.torrofen.printservice.core.DriverPackManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.stub.PackServer;
import com.torrofen.stub.SnmpAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.Collections;

/**
 * Printers found nearby from the printer list (Wi-Fi, Wi-Fi Direct, scanners), picked and
 * set up, against the stand-in printer on loopback and Robolectric's device services.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyPrintersTest extends SetupScreens {

	/** Picks the first printer the list shows once the search has found one; the free edition's banner closes the screen. */
	private static void pickFirst(ActivityPrinterDetails screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BannerAdDialog, 5000);
		pressOk();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wifiPrinterIsFoundAndSetUp() throws Exception {
		connectWifi();
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Epson;MDL:TM-P80;", Collections.singletonMap("raw", rawPort));
		try {
			pickFirst(openType("wifi"));
			assertEquals("pdl://127.0.0.1:" + rawPort, PrintHand.printServiceManager.getConnectedPrinter().getTransports().get(0).getUri());
		} finally {
			agent.close();
		}
	}

	/**
	 * The Wi-Fi P2P service with the peers in range: a search finds them and reports them; a
	 * peer joined forms a group whose owner, the printer, is on loopback.
	 */
	@Implements(WifiP2pManager.class)
	public static class PeersInRange extends ShadowWifiP2pManager {
		static final WifiP2pDeviceList peers = new WifiP2pDeviceList();
		static final WifiP2pInfo group = new WifiP2pInfo();

		@Implementation
		protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
			listener.onSuccess();
			group.groupFormed = true;
			group.groupOwnerAddress = java.net.InetAddress.getLoopbackAddress();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo(group))
					.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
		}

		@Implementation
		protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
			listener.onConnectionInfoAvailable(new WifiP2pInfo(group));
		}

		@Implementation
		protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			group.groupFormed = false;
			group.groupOwnerAddress = null;
			listener.onSuccess();
		}

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			if (listener != null) {
				listener.onSuccess();
			}
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
			listener.onPeersAvailable(peers);
		}

		@Implementation
		protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			if (listener != null) {
				listener.onSuccess();
			}
		}
	}

	@Test
	@Config(shadows = PeersInRange.class)
	public void wifiDirectPrinterIsFoundSetUpAndPrintsAPage() throws Exception {
		// in range: a printer and a phone
		String[][] devices = { { "02:11:22:33:44:55", "DIRECT-Epson TM-P80", "3-0050F204-1" }, { "02:66:77:88:99:aa", "Phone", "10-0050F204-5" } };
		for (String[] d : devices) {
			WifiP2pDevice device = new WifiP2pDevice();
			device.deviceAddress = d[0];
			device.deviceName = d[1];
			device.primaryDeviceType = d[2];
			PeersInRange.peers.update(device);
		}
		connectWifi();
		// Wi-Fi Direct is offered in debug builds only
		PrintHand.debugBuild = true;
		ActivityPrinterDetails screen = openType("wifidirect");
		PrintHand.debugBuild = false;
		pickFirst(screen);
		// the phone is not listed
		assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("02:11:22:33:44:55", PrintHand.printServiceManager.getConnectedPrinter().getTransports().get(0).getUri());
		// a page printed joins the printer's group and goes to the owner's raw port
		standIn.startRaw(9100);
		PrintPathTest.setPaid();
		PrinterManagerTest.Job job = new PrinterManagerTest.Job();
		PrintHand.printServiceManager.getConnectedPrinter().submitPrintJob("page", PrinterManagerTest.pages(1), 1, job);
		idleUntil(() -> job.done.getCount() == 0, 20000);
		assertEquals(PrintResult.OK, job.result);
		assertTrue(standIn.awaitJobs(1, 5000).get(0).length() > 0);
		assertFalse(PeersInRange.group.groupFormed);
		// an old group still formed, its owner elsewhere, whose connection broadcast the system
		// replays: the page goes to the new group's owner
		PeersInRange.group.groupFormed = true;
		PeersInRange.group.groupOwnerAddress = java.net.InetAddress.getByName("::1");
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
		PrinterManagerTest.Job second = new PrinterManagerTest.Job();
		PrintHand.printServiceManager.getConnectedPrinter().submitPrintJob("page", PrinterManagerTest.pages(1), 1, second);
		idleUntil(() -> second.done.getCount() == 0, 20000);
		assertEquals(PrintResult.OK, second.result);
		assertEquals(2, standIn.awaitJobs(2, 5000).size());
	}

	@Test
	public void scannerIsFoundAndSetUp() throws Exception {
		connectWifi();
		// the SANE packs on the pack server; SANE's native library is played by its stand-in
		java.io.File packs = folder.newFolder("packs");
		String suffix = DriverPackManager.getLibSuffix(RuntimeEnvironment.getApplication(), false, true);
		writePack(new java.io.File(packs, "lib_sane_0_6_" + suffix + ".zip"), "phone/sane/etc/sane.d/dll.conf", "pixma\n");
		writePack(new java.io.File(packs, "lib_sane_pixma_0_6_" + suffix + ".zip"), "phone/sane/etc/sane.d/pixma.conf", "bjnp://127.0.0.1\n");
		PackServer server = new PackServer(packs);
		server.start(0);
		System.setProperty("printservice.libpacks", server.getUrl());
		System.setProperty(SaneNative.STAND_IN_SETTING, "true");
		System.setProperty("com.torrofen.printservice.sane.devices", "pixma:MP560_127.0.0.1");
		SnmpAgent agent = new SnmpAgent(161, "standin", "MFG:Canon;MDL:PIXMA MP560;", Collections.singletonMap("raw", rawPort));
		try {
			ActivityPrinterDetails screen = openType("scanwifi");
			// no scanner driver yet: the screen offers the SANE backends to install
			AlertDialog backends = (AlertDialog) ShadowDialog.getLatestDialog();
			// SANE itself and the Canon backend
			shadowOf(backends).clickOnItem(0);
			shadowOf(backends).clickOnItem(1);
			pressOk();
			final ListView list = (ListView) screen.findViewById(android.R.id.list);
			// the scanner is found with the printer it belongs to
			idleUntil(() -> list.getAdapter().getCount() > 0 && ((Printer) list.getAdapter().getItem(0)).getTransports().size() > 0, 10000);
			// the scanner is the printer's: picked, it gets the printer's driver
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			chooseDriverByHand(screen);
			pickDriver(screen, "Generic", "Generic OKI ML (9 pin dot matrix)");
			Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
			assertTrue(printer.hasSaneDevice());
			assertEquals("pdl://127.0.0.1:" + rawPort, printer.getTransports().get(0).getUri());
		} finally {
			agent.close();
			server.close();
			System.clearProperty("printservice.libpacks");
			System.clearProperty(SaneNative.STAND_IN_SETTING);
			System.clearProperty("com.torrofen.printservice.sane.devices");
		}
	}
}
