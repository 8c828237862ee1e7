package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.torrofen.printservice.BusinessListener;
import com.torrofen.printservice.CloudListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.OAuthTokenClient;
import com.torrofen.stub.BusinessPrintServer;
import com.torrofen.stub.CloudPrintServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cloud and business discovery list the printers of their stand-in servers on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class ServerDiscoveryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private SharedPreferences prefs;
	private CloudPrintServer cloud;
	private BusinessPrintServer business;

	static class Recorder implements CloudListener, BusinessListener {
		volatile List<Printer2> printers = Collections.emptyList();
		volatile PrintResult result;
		volatile Result detail;
		volatile Map results;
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
			detail = r.getType();
			finished.countDown();
		}

		@Override
		public String getAccessToken(String token) {
			return OAuthTokenClient.getAccessToken(token);
		}

		@Override
		public void onIntent(Intent intent) {
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onResults(Map values) {
			results = values;
		}

		Recorder await() throws InterruptedException {
			assertTrue(finished.await(5, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// the engine's requests need the manager the program starts first
		MemoryManager.storagePath = folder.newFolder("storage").getPath();
		new PrinterManager(context, null);
		cloud = new CloudPrintServer("refresh-1");
		cloud.addPrinter("p1", "Acme Jet 100", "Office Jet", "0");
		cloud.addPrinter("p2", "Acme Laser", null, "1");
		System.setProperty("printservice.cloudprint", cloud.getUrl() + "/cloudprint");
		System.setProperty("printservice.oauth", cloud.getUrl() + "/o/oauth2/token");
		business = new BusinessPrintServer("alice", "secret");
		business.addPrinter("Floor2-Color", "Acme Color 500", true);
	}

	@After
	public void tearDown() {
		cloud.close();
		business.close();
		System.clearProperty("printservice.cloudprint");
		System.clearProperty("printservice.oauth");
	}

	@Test
	public void cloudListsTheServersPrinters() throws Exception {
		Recorder r = new Recorder();
		new DiscoverCloud(context, 15000, prefs, "session", null, "refresh-1", r).start();
		r.await();
		assertEquals(PrintResult.OK, r.result);
		assertEquals(2, r.printers.size());
		Printer first = (Printer) r.printers.get(0);
		assertEquals("Office Jet", first.title);
		assertTrue(first.online);
		assertTrue(first.ids.contains("p1@cloudprint.google."));
		assertTrue(!((Printer) r.printers.get(1)).online);
		assertTrue(prefs.getString("cloud_token", "").startsWith("token-"));
	}

	@Test
	public void cloudRefusesAnUnknownRefreshToken() throws Exception {
		Recorder r = new Recorder();
		new DiscoverCloud(context, 15000, prefs, "session", null, "stolen", r).start();
		r.await();
		assertEquals(PrintResult.DISCOVER_ERROR, r.result);
		assertEquals(Result.ERROR_CLOUD_AUTHORIZATION_FAILED, r.detail);
	}

	@Test
	public void cloudEndsWhenARefusedTokenCannotBeRenewed() throws Exception {
		Recorder r = new Recorder() {
			int calls;

			@Override
			public String getAccessToken(String token) {
				return calls++ == 0 ? "expired" : null;
			}
		};
		new DiscoverCloud(context, 15000, prefs, "session", null, "refresh-1", r).start();
		r.await();
		assertEquals(PrintResult.DISCOVER_ERROR, r.result);
		assertEquals(Result.ERROR_CLOUD_AUTHORIZATION_FAILED, r.detail);
	}

	@Test
	public void businessRegistersAndListsTheServersPrinters() throws Exception {
		Recorder r = new Recorder();
		new BusinessDiscovery(context, 15000, prefs, "app", "alice", "secret", business.getUrl(), false, "WORKGROUP", "ws-1", "sender",
				"en", "utf-8", "smb-1", "drivers", "model-1", "", r, true).start();
		r.await();
		assertEquals("client-1", r.results.get("client-id"));
		assertEquals("ws-1", business.registered.get(0));
		assertEquals(PrintResult.OK, r.result);
		assertEquals(1, r.printers.size());
		Printer printer = (Printer) r.printers.get(0);
		assertEquals(8, printer.type);
		assertEquals("Acme Color 500", printer.model);
		assertEquals(business.getUrl(), BusinessDiscovery.serverUrl);
	}

	@Test
	public void businessErrorsEndAsDiscoverErrors() throws Exception {
		Recorder wrongLogin = new Recorder();
		new BusinessDiscovery(context, 15000, prefs, "app", "alice", "guess", business.getUrl(), false, wrongLogin).start();
		wrongLogin.await();
		assertEquals(PrintResult.DISCOVER_ERROR, wrongLogin.result);
		assertEquals(Result.ERROR_UNAUTHORIZED, wrongLogin.detail);

		Recorder badUrl = new Recorder();
		new BusinessDiscovery(context, 15000, prefs, "app", "alice", "secret", "http://127.0.0.1:notaport/", false, badUrl).start();
		badUrl.await();
		assertEquals(PrintResult.DISCOVER_ERROR, badUrl.result);
		assertEquals(Result.ERROR_BUSINESS_PRINTERS, badUrl.detail);
	}

}
