package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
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

import java.nio.file.Files;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar events of a date range picked on the dashboard, printed, from events the test puts in a calendar provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	StandInPrinter standIn;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
		event("Dentist", new GregorianCalendar(2026, 2, 10, 9, 0).getTimeInMillis(), "Main St 1");
		event("Team lunch", new GregorianCalendar(2026, 2, 11, 12, 0).getTimeInMillis(), null);
	}

	@After
	public void tearDown() {
		standIn.close();
		PrintPathTest.stopEngine();
	}

	private static void event(String title, long begin, String location) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Instances.TITLE, title);
		values.put(CalendarContract.Instances.BEGIN, begin);
		values.put(CalendarContract.Instances.END, begin + 3600000);
		values.put(CalendarContract.Instances.EVENT_LOCATION, location);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, values);
	}

	@Test
	public void theEventsOfARangePickedOnTheDashboardArePrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "calendar"));
		((DatePicker) details.findViewById(R.id.date_from)).updateDate(2026, 2, 10);
		((DatePicker) details.findViewById(R.id.date_to)).updateDate(2026, 2, 10);
		details.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewCalendar.class.getName(), intent.getComponent().getClassName());
		// the picked day, from its midnight to the next
		assertEquals(new GregorianCalendar(2026, 2, 10).getTimeInMillis(), intent.getLongExtra("start", 0));
		assertEquals(new GregorianCalendar(2026, 2, 11).getTimeInMillis(), intent.getLongExtra("end", 0));

		ActivityPreviewCalendar preview = PrintPathTest.start(ActivityPreviewCalendar.class, intent);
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
