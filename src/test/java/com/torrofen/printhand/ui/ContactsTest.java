package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Several contacts selected and previewed, from contacts the test puts in a contacts provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
		contact("Ann Lee", "555 0100", "ann@example.com");
		contact("Bo Ng", "555 0101", null);
	}

	@After
	public void tearDown() {
		PrintPathTest.stopEngine();
	}

	private static void contact(String name, String phone, String mail) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		data(uri.getLastPathSegment(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
		if (mail != null) {
			data(uri.getLastPathSegment(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, mail);
		}
	}

	private static void data(String id, String mime, String value) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, mime);
		values.put(ContactsContract.Data.DATA1, value);
		values.put(ContactsContract.Data.DATA2, 2);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Test
	public void selectedContactsArePreviewed() throws Exception {
		Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityPreviewContacts.class)
				.putExtra("type", "contacts").putExtra("data", new int[] { 1, 2 }).putExtra("display_order", 0);
		ActivityPreviewContacts preview = PrintPathTest.start(ActivityPreviewContacts.class, intent);
		HorizontalListView pages = (HorizontalListView) preview.findViewById(R.id.h_list_view);
		PrintPathTest.await("pages laid out", () -> pages.getCount() > 0);
		assertEquals(1, pages.getCount());
		assertNotNull(pages.getAdapter().getView(0, null, pages));
	}

	@Test
	public void aContactCheckedAndUncheckedAgainIsLeftOut() throws Exception {
		ActivityDetails details = PrintPathTest.start(ActivityDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "contacts"));
		ListView list = (ListView) details.findViewById(android.R.id.list);
		PrintPathTest.await("contacts listed", () -> list.getCount() == 2);
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		list.setItemChecked(0, false);
		View print = details.findViewById(R.id.button_print);
		(print.getVisibility() == View.VISIBLE ? print : details.findViewById(R.id.button_print_2)).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertArrayEquals(new int[] { (int) list.getItemIdAtPosition(1) }, intent.getIntArrayExtra("data"));
	}
}
