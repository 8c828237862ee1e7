package com.torrofen.printhand.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A phone's content provider for tests: in-memory tables, named by the uri's first path segment,
 * answering queries with the caller's selection (call log, contacts and their data rows).
 */
public class TableProvider extends ContentProvider {
	private SQLiteDatabase db;

	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
				+ " name TEXT, numberlabel TEXT, numbertype INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT, photo_id INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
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
