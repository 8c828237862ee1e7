package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.stub.BjnpDiscoveryResponder;
import com.torrofen.stub.MdnsResponder;
import com.torrofen.stub.SnmpAgent;
import com.torrofen.stub.WsdResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.Closeable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Wi-Fi discovery on loopback: the stand-in printer answers SNMP (port monitor MIB), BJNP,
 * WS-Discovery and mDNS, and each discovery reports it with the URIs it builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class NetworkDiscoveryTest {

	static final String DEVICE_ID = "MFG:Acme;MDL:Jet 100;CMD:PCL,URF;";

	private final List<Closeable> services = new ArrayList<Closeable>();
	private final Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
	private Context context;

	static class Recorder implements DiscoveryCallback {
		final List<Printer2> found = new CopyOnWriteArrayList<Printer2>();
		final CountDownLatch ended = new CountDownLatch(1);

		@Override
		public void onDiscoverStart(String name) {
		}

		@Override
		public void onPrinterFound(Printer2 printer) {
			found.add(printer);
		}

		@Override
		public void onDiscoverEnd(String name) {
			ended.countDown();
		}

		TreeSet<String> uris() {
			TreeSet<String> uris = new TreeSet<String>();
			for (Printer2 p : found) {
				for (Connection c : ((Printer) p).transports) uris.add(c.uri);
			}
			return uris;
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		for (String protocol : new String[] { "raw", "lpd", "ipp" }) {
			ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			services.add(socket);
			ports.put(protocol, socket.getLocalPort());
		}
	}

	@After
	public void tearDown() throws Exception {
		for (Closeable c : services) c.close();
	}

	private static void await(DiscoverThread discovery, Recorder recorder) throws Exception {
		discovery.start();
		assertTrue("discovery ended", recorder.ended.await(5, TimeUnit.SECONDS));
		discovery.join(2000);
		assertFalse(discovery.isAlive());
	}

	@Test
	public void wifiDiscoveryFindsTheStandInPrinter() throws Exception {
		String host = "127.0.0.1";
		// jmdns announces a service about four seconds after it is registered
		services.add(new MdnsResponder("Acme Jet", DEVICE_ID, ports));
		services.add(new SnmpAgent(161, "standin.local", DEVICE_ID, ports));
		services.add(new BjnpDiscoveryResponder(8611, DEVICE_ID));
		services.add(new WsdResponder(3702, "http://" + host + ":" + ports.get("ipp") + "/wsd/print"));
		Recorder snmp = new Recorder();
		Recorder udp = new Recorder();
		Recorder mdns = new Recorder();
		TreeSet<String> served = new TreeSet<String>(java.util.Arrays.asList("ipp://" + host + ":" + ports.get("ipp") + "/ipp/print",
				"lpd://" + host + ":" + ports.get("lpd") + "/queue", "pdl://" + host + ":" + ports.get("raw")));
		TreeSet<String> datagrams = new TreeSet<String>(java.util.Arrays.asList("bjnp://" + host + ":8611",
				"wprt://" + host + ":" + ports.get("ipp") + "/wsd/print"));
		DiscoverThread[] discoveries = { new SnmpPrinterDiscovery(context, 60000, "PH4Android", snmp, null),
				new UdpDiscover(context, 60000, udp, null), new MdnsDiscover(context, 60000, "PH4Android", mdns, null) };
		for (DiscoverThread d : discoveries) d.start();
		// the discoveries run until each has reported the stand-in, then are stopped
		for (long end = System.currentTimeMillis() + 20000; !(snmp.uris().equals(served) && udp.uris().equals(datagrams)
				&& mdns.uris().equals(served)) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		for (DiscoverThread d : discoveries) d.destroy();
		for (Recorder r : new Recorder[] { snmp, udp, mdns }) assertTrue(r.ended.await(7, TimeUnit.SECONDS));

		assertEquals(served, snmp.uris());
		Printer ipp = null;
		for (Printer2 p : snmp.found) if (((Printer) p).ids.contains("snmp_standin.local_Jet 100._ipp._tcp.local.")) ipp = (Printer) p;
		assertEquals("Acme Jet 100", ipp.model);
		assertEquals("PCL,URF", ipp.capabilities.get("usb_CMD"));

		assertEquals(datagrams, udp.uris());
		assertEquals(mdns.uris().toString(), served, mdns.uris());
		assertTrue(((Printer) mdns.found.get(0)).ids.iterator().next().startsWith("bonjour_Acme Jet._"));
	}

	@Test
	public void ethernetDiscoveryReportsWiredPrinters() throws Exception {
		services.add(new SnmpAgent(161, "standin.local", DEVICE_ID, ports));
		final List<Printer2> printers = new CopyOnWriteArrayList<Printer2>();
		final CountDownLatch finished = new CountDownLatch(1);
		EthernetDiscover discover = new EthernetDiscover(context, 60000, new PrinterCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onPrintersUpdated(List<Printer2> list) {
				printers.clear();
				printers.addAll(list);
			}

			@Override
			public void onFinished(PrintResult result) {
				finished.countDown();
			}
		}, null);
		discover.start();
		// it runs until the stand-in's three services are reported, then is stopped
		for (long end = System.currentTimeMillis() + 20000; printers.size() < 3 && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		discover.destroy();
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals(3, printers.size());
		for (Printer2 p : printers) {
			assertEquals(4, p.getType());
		}
	}

	@Test
	public void stoppingEndsEveryDiscoveryThread() throws Exception {
		Recorder snmp = new Recorder();
		Recorder udp = new Recorder();
		Recorder mdns = new Recorder();
		DiscoverThread[] discoveries = { new SnmpPrinterDiscovery(context, 60000, "PH4Android", snmp, null),
				new UdpDiscover(context, 60000, udp, null), new MdnsDiscover(context, 60000, "PH4Android", mdns, null) };
		for (DiscoverThread d : discoveries) d.start();
		Thread.sleep(300);
		for (DiscoverThread d : discoveries) d.destroy();
		for (Recorder r : new Recorder[] { snmp, udp, mdns }) assertTrue(r.ended.await(3, TimeUnit.SECONDS));
		for (DiscoverThread d : discoveries) {
			d.join(2000);
			assertFalse(d.getName(), d.isAlive());
		}
	}

}
