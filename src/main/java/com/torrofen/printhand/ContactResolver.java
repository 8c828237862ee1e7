package com.torrofen.printhand;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Names for phone numbers, from the contacts; a number with no contact stays as it is. Answers
 * are kept, so each number is looked up once.
 */
public class ContactResolver {

	private final Context context;
	private final Map<String, String> names = new HashMap<String, String>();

	public ContactResolver(Context context) {
		this.context = context;
	}

	public String resolveName(String address) {
		if (address == null || address.length() == 0) {
			return address;
		}
		String name = names.get(address);
		if (name == null) {
			name = address;
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			names.put(address, name);
		}
		return name;
	}
}
