package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Telephony;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.MessageHeader;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An SMS conversation picked in the messages list, previewed and printed, from messages the test puts in a provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	StandInPrinter standIn;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		Robolectric.setupContentProvider(TableProvider.class, "mms-sms");
		Robolectric.setupContentProvider(TableProvider.class, "sms");
		Robolectric.setupContentProvider(TableProvider.class, "mms");
		sms(1, "5550100", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX, "Lunch at noon?");
		sms(1, "5550100", 2000, Telephony.Sms.MESSAGE_TYPE_SENT, "Yes, see you");
		sms(2, "5550199", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX, "Call me");
	}

	@After
	public void tearDown() {
		standIn.close();
		PrintPathTest.stopEngine();
	}

	private static void sms(long thread, String address, long date, int type, String body) {
		ContentValues values = new ContentValues();
		values.put("transport_type", "sms");
		values.put("thread_id", thread);
		values.put("address", address);
		values.put("date", date);
		values.put("type", type);
		values.put("read", 1);
		values.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, values);
	}

	@Test
	public void aConversationPickedInTheListIsPrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "messages"));
		ListView list = (ListView) details.findViewById(android.R.id.list);
		// newest first: the thread of "Call me", then the lunch thread by its latest message
		assertEquals(2, list.getCount());
		assertEquals("Yes, see you", ((MessageHeader) list.getItemAtPosition(1)).subject);
		list.performItemClick(null, 1, 1);
		details.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewMessages.class.getName(), intent.getComponent().getClassName());
		Parcelable[] data = intent.getParcelableArrayExtra("data");
		assertEquals(1, data.length);
		assertEquals(1, ((MessageHeader) data[0]).threadId);

		ActivityPreviewMessages preview = PrintPathTest.start(ActivityPreviewMessages.class, intent);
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
