package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.ui.ActivityAbout;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The options menu's items on the dashboard and a source's screen, and the dialog prompts page. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	private ServiceServer server;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		main = AppStart.start();
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	private Intent click(int id) {
		ShadowActivity shadow = shadowOf(main);
		while (shadow.getNextStartedActivity() != null) { }
		assertTrue(shadow.clickMenuItem(id));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadow.getNextStartedActivity();
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		Intent about = click(R.id.menu_about);
		assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(ActivityAbout.class, about).setup().get().getWindow().getDecorView());
		Intent help = click(R.id.menu_help);
		assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
		assertHelpShows(help, "main", "Dashboard");
		Intent feedback = click(R.id.menu_send_feedback);
		assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
		Intent send = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(R.id.menu_tell_others);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DialogFragmentTellOthers"));
		click(R.id.menu_survey);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess"));
		Intent home = click(R.id.menu_exit);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	/** The help screen the intent opens loads the page's asset, which has the page's heading. */
	private static void assertHelpShows(Intent help, String page, String heading) throws Exception {
		ActivityHelp screen = Robolectric.buildActivity(ActivityHelp.class, help).setup().get();
		assertEquals("file:///android_asset/help/" + page + ".html", shadowOf((WebView) screen.findViewById(R.id.help_view)).getLastLoadedUrl());
		String text = new String(screen.getAssets().open("help/" + page + ".html").readAllBytes(), "UTF-8");
		assertTrue(text, text.contains("<h1>" + heading + "</h1>"));
	}

	@Test
	public void helpFromASourceShowsItsPage() throws Exception {
		// a SugarSync place (its root: nothing to fetch) with the action bar's menu
		Intent intent = new Intent(main, ActivitySugarSyncDetails.class).putExtra("link", "").putExtra("place", "My SugarSync");
		ActivitySugarSyncDetails place = Robolectric.buildActivity(ActivitySugarSyncDetails.class, intent).setup().get();
		assertTrue(shadowOf(place).clickMenuItem(R.id.menu_help));
		assertHelpShows(shadowOf(place).getNextStartedActivity(), "sugarsync", "SugarSync");
	}

	@Test
	public void dialogPromptTurnedOffIsSaved() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingsDetails.class).putExtra("type", "dialog");
		ActivityController<ActivitySettingsDetails> details = Robolectric.buildActivity(ActivitySettingsDetails.class, intent).setup();
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) details.get().findViewById(R.id.details_content)).getChildAt(0)).getChildAt(0);
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dontshowprintsuccess", false));
		list.performItemClick(list.getChildAt(1), 1, 1);
		details.pause().stop();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dontshowprintsuccess", false));
	}
}
