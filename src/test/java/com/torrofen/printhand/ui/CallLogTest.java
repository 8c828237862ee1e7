package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.widget.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The call log printed for a date range, from calls the test puts in a call-log provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
		call("5550100", 1000, CallLog.Calls.INCOMING_TYPE, "Ann");
		call("5550101", 2000, CallLog.Calls.MISSED_TYPE, null);
		call("-2", 3000, CallLog.Calls.OUTGOING_TYPE, null);
	}

	@After
	public void tearDown() {
		PrintPathTest.stopEngine();
	}

	private static void call(String number, long date, int type, String name) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, 60);
		values.put(CallLog.Calls.CACHED_NAME, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	@Test
	public void theCallsOfARangeArePreviewed() throws Exception {
		// both bounds are left out: the call at 3000 is not in (999, 3000)
		assertTrue(ActivityPreviewCallLog.hasCallsBetween(999, 3000));
		assertFalse(ActivityPreviewCallLog.hasCallsBetween(3000, 5000));
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityPreviewCallLog.class)
				.putExtra("type", "call_log").putExtra("start", 999L).putExtra("end", 3000L);
		ActivityPreviewCallLog preview = PrintPathTest.start(ActivityPreviewCallLog.class, intent);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		assertEquals(1, pages.getCount());
	}
}
