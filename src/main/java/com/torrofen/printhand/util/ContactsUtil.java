/*
 * Shared selection strings, column names and projections for querying the Android Contacts
 * provider, plus two small queries: one decodes a contact data row's photo blob into a Bitmap, the
 * other tests whether the first contact row has a value in a given column.
 */
package com.torrofen.printhand.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsUtil {
	
	/**
	 * On Kindle Fire both selections are null, so queries using them are not filtered there.
	 * Elsewhere phoneSelection reads "in_visible_group=1 AND has_phone_number=1".
	 */
	public static String visibleSelection; 
	public static String phoneSelection; 

	static {
		if (DeviceUtils.isKindleFire()) {
			visibleSelection = null; 
			phoneSelection = null; 
		} else {
			visibleSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP+"=1"; 
			phoneSelection = visibleSelection+" AND "+ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1"; 
		}
	}
	
    /**
     * Raw provider column names kept as plain strings; displayNameAlt supplies the third column of
     * altProjection.
     */
    public static String displayNameAlt = "display_name_alt";
    public static String sortKey = "sort_key";
    public static String sortKeyAlt = "sort_key_alt";
    public static String displayName = "display_name";
	
	public static Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
	static Uri contentFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
	/**
	 * The columns line up index for index with altProjection, so a cursor from either can be read
	 * with the same indexes; only index 2 differs.
	 */
	public static String[] projection = new String[] { 
    	ContactsContract.Contacts._ID,
    	ContactsContract.Contacts.DISPLAY_NAME, 
    	ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.PHOTO_ID,
	};

	public static String[] altProjection = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME, 
        ContactsUtil.displayNameAlt, 
        ContactsContract.Contacts.PHOTO_ID,
	};
    
    /**
     * Loads the photo stored in a contact data row.
     * @return a bitmap decoded with the given options, or null if the row has no photo
     */
    public static Bitmap loadPhoto(Context context, long contactId, BitmapFactory.Options options) {
        Bitmap photo = null;
        ContentResolver cr = context.getContentResolver();
        // Appends the id to the Data table URI and reads DATA15, the blob column photo rows use. A
        // null cursor, no row, or a null blob gives null, and BitmapFactory also returns null for
        // bytes it cannot decode.
        Cursor cursor = cr.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId),
                new String[] {
                        ContactsContract.Data.DATA15
                },
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] thumbnailBytes = cursor.getBlob(0);
                photo = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if decoding throws.
            if (cursor != null)
                cursor.close();
        }

        return photo;
    }

    /**
     * column is a single column name. The result is true only if the first contact row has a
     * non-null value in that column.
     */
    public static boolean hasContact(Context context, String column) {
        Cursor cursor = null;
        boolean ret = false;
        try {
            // Only the first row is checked. A column the provider rejects throws
            // IllegalArgumentException, which is caught, so the result stays false.
            cursor = context.getContentResolver().query(ContactsUtil.contentUri, new String[] {column}, null, null, null);
            ret = cursor != null && cursor.moveToFirst() && !cursor.isNull(0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
        	if (cursor != null) cursor.close();
        }
        return ret;
    }

}
