package com.torrofen.printhand;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torrofen.printhand.licensing.LicenseChecker;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.stub.ServiceServer;
import com.torrofen.stub.StoreLicensingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence checks the start runs refuse (the store's licensing service and the licence
 * server, both stand-ins), so premium stays off; the free page counter is kept as the app says.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumStateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		PrintHand.debugBuild = false;
	}

	private static void idleUntil(AtomicInteger value) throws InterruptedException {
		for (int i = 0; i < 200 && value.get() == Integer.MIN_VALUE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void theLicenceChecksRefuseAndPremiumStaysOff() throws Exception {
		// the store's licensing service, which the start asks for the .premium package
		Intent action = new Intent("com.android.vending.licensing.ILicensingService");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = StoreLicensingService.class.getName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(action, store);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(store.serviceInfo.packageName, store.serviceInfo.name),
				Robolectric.setupService(StoreLicensingService.class).onBind(action));
		final AtomicInteger answer = new AtomicInteger(Integer.MIN_VALUE);
		new LicenseChecker(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer.set(msg.what);
			}
		}).startCheck();
		idleUntil(answer);
		// 21: not licensed
		assertEquals(21, answer.get());

		// the start (the splash) checks a stored transaction id against the licence server, which
		// refuses
		ServiceServer server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		try {
			PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("transaction_id", "T-1234")
					.putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
			PrintHand.imageCache = null;
			ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
			for (int i = 0; i < 800 && !splash.isFinishing(); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(splash.isFinishing());
		} finally {
			server.close();
		}
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void theFreePageCounterTakesTheLowerStoredCountWhileALimitApplies() throws Exception {
		// release builds: no free pages, whatever was stored
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putInt("fpc", 55).commit();
		PrintHand.loadPageCounter();
		assertEquals(0, PrintHand.getPageCounter());

		PrintHand.debugBuild = true;
		PrintHand.tempDir = folder.getRoot().getPath() + "/tmp/";
		new File(PrintHand.tempDir).mkdirs();
		Files.write(new File(PrintHand.tempDir, ".phfpd").toPath(), "40".getBytes());
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putInt("fpc", 55).commit();
		PrintHand.loadPageCounter();
		assertEquals(40, PrintHand.getPageCounter());

		// none stored: the full limit, in both places
		new File(PrintHand.tempDir, ".phfpd").delete();
		PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().remove("fpc").commit();
		PrintHand.loadPageCounter();
		assertEquals(100, PrintHand.getPageCounter());
		assertTrue(new String(Files.readAllBytes(new File(PrintHand.tempDir, ".phfpd").toPath())).equals("100"));
	}
}
