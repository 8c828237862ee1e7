package com.torrofen.printhand.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A phone's content provider for tests: in-memory tables, named by the uri's first path segment,
 * answering queries with the caller's selection (call log, contacts and their data rows, the
 * media store's images under "external", SMS/MMS conversations and MMS drafts, calendar instances).
 */
public class TableProvider extends ContentProvider {
	private SQLiteDatabase db;

	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
				+ " name TEXT, numberlabel TEXT, numbertype INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT, photo_id INTEGER,"
				+ " sort_key TEXT, sort_key_alt TEXT, in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
		db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY, transport_type TEXT, thread_id INTEGER, address TEXT, body TEXT,"
				+ " date INTEGER, read INTEGER, type INTEGER, status INTEGER, sub TEXT, sub_cs INTEGER, m_type INTEGER, msg_box INTEGER,"
				+ " d_rpt INTEGER, rr INTEGER, err_type INTEGER)");
		db.execSQL("CREATE TABLE drafts (_id INTEGER PRIMARY KEY, thread_id INTEGER, sub TEXT, sub_cs INTEGER)");
		db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, title TEXT, begin INTEGER, end INTEGER, eventLocation TEXT)");
		db.execSQL("CREATE TABLE external (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER)");
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		if ("conversations".equals(path.get(0))) {
			// a thread's messages, or each thread's latest message, as the messaging provider answers
			String thread = path.size() > 1 ? "thread_id = ?" : "date IN (SELECT MAX(date) FROM conversations GROUP BY thread_id)";
			selection = selection == null ? thread : "(" + selection + ") AND " + thread;
			if (path.size() > 1) {
				List<String> all = new ArrayList<String>(args == null ? new ArrayList<String>() : Arrays.asList(args));
				all.add(path.get(1));
				args = all.toArray(new String[all.size()]);
			}
		}
		if ("instances".equals(path.get(0)) && path.size() > 3) {
			// instances/when/begin/end: the instances that overlap the range, as the calendar provider answers
			selection = "begin < ? AND end > ?";
			args = new String[] { path.get(3), path.get(2) };
		}
		return db.query(path.get(0), projection, selection, args, null, null, order);
	}

	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
