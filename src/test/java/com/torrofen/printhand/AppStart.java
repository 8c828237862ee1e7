package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;
import com.torrofen.printhandutils.settings.ParameterStore;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.discover.DiscoverBase;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.security.FileUtils2;
import com.torrofen.stub.BjnpDiscoveryResponder;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, as a user starts the app: the launcher intent to ActivityMain, the splash it starts
 * for result (licence check against the refusing service stand-in, engine init, a quick discovery
 * on loopback), then the dashboard. startShowsDashboard writes target/start.png and prints the
 * texts on the screen: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	// the app sends System.out and System.err to the log
	private static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

	private ServiceServer server;

	@Before
	public void setUp() throws Exception {
		server = prepare();
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	/**
	 * Readies a first start with the app's hosts on loopback: the service stand-in it returns
	 * (licence, push, crash reports), discovery on 127.0.0.1 with a 2-second quick discovery.
	 */
	public static ServiceServer prepare() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// tests share this JVM's engine and storage: a first start has no printers stored
		PrintHand.imageCache = null;
		File printers = new File(FileUtils2.getStoragePath(), "PrintHand/printers.xml");
		printers.delete();
		MemoryManager.loadPrinters(printers);
		ServiceServer server = new ServiceServer(new File("target/start-reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		// discovery on loopback, also where the engine was made under an earlier test's app
		for (Context c : new Context[] { app, PrinterManager.appContext }) {
			PreferenceManager.getDefaultSharedPreferences(c).edit().putString(DiscoverBase.HOSTS_SETTING, "127.0.0.1").commit();
		}
		// a device with no MDM policy has empty restrictions; Robolectric's manager holds none
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
		ParameterStore settings = PrinterManager.getAdvancedSettings();
		for (ParameterStore.Option2 group : settings.getGroups()) {
			for (ParameterStore.Parameter p : settings.getParametersByGroup(group.getValue())) {
				if (p.getKey().equals("timeout_wifi_discover")) p.setValue(2000);
			}
		}
		return server;
	}

	/** Starts ActivityMain from the launcher, runs the splash it starts and returns to it. */
	public static ActivityMain start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ActivityMain.class.getName());
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, launch).setup();
		ShadowActivity.IntentForResult forResult = shadowOf(main.get()).getNextStartedActivityForResult();
		assertNotNull("splash started", forResult);
		assertEquals(ActivitySplash.class.getName(), forResult.intent.getComponent().getClassName());
		main.pause().stop();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, forResult.intent).setup().get();
		long end = System.currentTimeMillis() + 15000;
		while (!splash.isFinishing() && System.currentTimeMillis() < end) {
			idle();
		}
		assertTrue("splash finished", splash.isFinishing());
		shadowOf(main.get()).receiveResult(forResult.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		main.restart().resume();
		idle();
		return main.get();
	}

	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	@Test
	public void startShowsDashboard() throws Exception {
		ActivityMain main = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof PrintHand);
		assertFalse("unpaid: premium stays off", PrintHand.isPremium());
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.btn_holder);
		assertTrue(buttons.getChildCount() > 5);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialogScan") instanceof WelcomeDialog);

		View root = main.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		assertTrue(texts.contains(main.getString(R.string.btn_files)));
		CONSOLE.println("Texts on the screen: " + texts);
		Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogScan")).getDialog();
		List<String> dialogTexts = new ArrayList<String>();
		collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
		CONSOLE.println("Texts on the dialog over it: " + dialogTexts);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		CONSOLE.println("Screenshot: target/start.png");
	}

	@Test
	public void firstStartOffersPrinterFoundOnNetwork() throws Exception {
		BjnpDiscoveryResponder bjnp = new BjnpDiscoveryResponder(8611, "MFG:Canon;MDL:PIXMA;");
		try {
			ActivityMain main = start();
			long end = System.currentTimeMillis() + 20000;
			while (main.getSupportFragmentManager().findFragmentByTag("dialog") == null && System.currentTimeMillis() < end) {
				idle();
			}
			DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
			assertNotNull("welcome dialog", welcome);
			List<String> texts = new ArrayList<String>();
			collectTexts(welcome.getDialog().getWindow().getDecorView(), texts);
			// one printer found, or several where other printers answer on loopback too
			assertTrue(texts.toString(), texts.contains(main.getString(R.string.button_complete_setup))
					|| texts.contains(main.getString(R.string.button_select_printer)));
		} finally {
			bjnp.close();
		}
	}

	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
