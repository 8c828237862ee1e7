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
import android.view.MotionEvent;
import android.view.View;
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

	private static String dashboardOrder() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.btn_holder);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			order.append(buttons.getChildAt(i).getTag()).append(' ');
		}
		return order.toString();
	}

	@Test
	public void menuSourceMovedKeepsItsPlace() throws Exception {
		String[] before = dashboardOrder().split(" ");
		ActivitySettingsDetails details = open("menu");
		ListView list = findList((ViewGroup) details.findViewById(R.id.details_content));
		// a long press on the first row lifts it; lifting the finger on the third row drops it there
		View first = list.getChildAt(0), third = list.getChildAt(2);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 10, third.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10, third.getTop() + 5, 0));
		details.finish();
		String[] after = dashboardOrder().split(" ");
		assertEquals(before[0], after[2]);
		assertEquals(before[1], after[0]);
		assertEquals(before[2], after[1]);
		assertEquals(before[3], after[3]);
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
