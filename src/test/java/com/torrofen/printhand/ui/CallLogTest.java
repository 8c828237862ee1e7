package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.DatePicker;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.stub.StandInPrinter;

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
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call log printed for a date range picked on the dashboard, from calls the test puts in a call-log provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	StandInPrinter standIn;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
		call("5550100", 1000, CallLog.Calls.INCOMING_TYPE, "Ann");
		call("5550101", 2000, CallLog.Calls.MISSED_TYPE, null);
		call("-2", 3000, CallLog.Calls.OUTGOING_TYPE, null);
	}

	@After
	public void tearDown() {
		standIn.close();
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
	public void theCallsOfARangePickedOnTheDashboardArePrinted() throws Exception {
		// both bounds are left out: the call at 3000 is not in (999, 3000)
		assertTrue(ActivityPreviewCallLog.hasCallsBetween(999, 3000));
		assertFalse(ActivityPreviewCallLog.hasCallsBetween(3000, 5000));
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "call_log"));
		DatePicker from = (DatePicker) details.findViewById(R.id.date_from);
		DatePicker to = (DatePicker) details.findViewById(R.id.date_to);
		// a day with no calls: a toast, and no preview
		from.updateDate(1971, 0, 1);
		to.updateDate(1971, 0, 1);
		details.findViewById(R.id.button_print).performClick();
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals(details.getString(R.string.toast_no_calls), ShadowToast.getTextOfLatestToast());
		// the first days of 1970 in any time zone hold all three calls
		from.updateDate(1969, 11, 31);
		to.updateDate(1970, 0, 1);
		details.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewCallLog.class.getName(), intent.getComponent().getClassName());

		ActivityPreviewCallLog preview = PrintPathTest.start(ActivityPreviewCallLog.class, intent);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		assertEquals(1, pages.getCount());
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		byte[] job = Files.readAllBytes(standIn.awaitJobs(1, 10000).get(0).toPath());
		assertEquals(1, PrintPathTest.count(job, new byte[] { 0x1d, 'V', 65, 0 }));
		assertTrue(job.length > 100);
	}
}
