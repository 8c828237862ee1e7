package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.util.MenuDatabaseHelper;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Settings pages opened after the app's start, as the settings dashboard opens them on a phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ServiceServer server;
	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		AppStart.start();
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	private ActivitySettingsDetails open(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingsDetails.class).putExtra("type", type);
		ActivitySettingsDetails details = Robolectric.buildActivity(ActivitySettingsDetails.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return details;
	}

	private static int sourceButtons() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((ViewGroup) main.findViewById(R.id.btn_holder)).getChildCount();
	}

	@Test
	public void menuTurnsSourceOff() throws Exception {
		int before = sourceButtons();
		ActivitySettingsDetails details = open("menu");
		ListView list = findList((ViewGroup) details.findViewById(R.id.details_content));
		list.performItemClick(list.getChildAt(0), 0, 0);
		details.finish();
		SQLiteDatabase db = new MenuDatabaseHelper(details).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM printhand_menu WHERE enabled = 0", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
		assertEquals(before - 1, sourceButtons());
	}

	private static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
			if (group.getChildAt(i) instanceof ViewGroup) {
				ListView l = findList((ViewGroup) group.getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	@Test
	public void themeComesBackDark() throws Exception {
		ActivitySettingsDetails details = open("theme");
		ListView list = findList((ViewGroup) details.findViewById(R.id.details_content));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(details).getInt("theme", 0));
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals("recreate", next.getAction());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		TypedValue black = new TypedValue();
		main.getTheme().resolveAttribute(android.R.attr.windowBackground, black, true);
		TypedValue light = new TypedValue();
		assertTrue(PrintHand.isBlackTheme);
		android.content.res.Resources.Theme plain = main.getResources().newTheme();
		plain.applyStyle(R.style.Theme_PrintHand, true);
		plain.resolveAttribute(android.R.attr.windowBackground, light, true);
		assertTrue(black.resourceId != light.resourceId || black.data != light.data);
	}

	@Test
	public void languageSavedAndApplied() throws Exception {
		ActivitySettingsDetails details = open("language");
		ListView list = findList((ViewGroup) details.findViewById(R.id.details_content));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(details).getString("locale", null));
		assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
		assertEquals("recreate", shadowOf(details).getNextStartedActivity().getAction());
	}
}
