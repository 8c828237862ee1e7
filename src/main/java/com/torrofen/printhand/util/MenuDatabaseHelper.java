/*
 * Opens the version-1 SQLite file printhand_menu.db and, on first creation, makes one
 * printhand_menu table that keys rows by a text id and holds an integer position and an enabled
 * flag for each.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MenuDatabaseHelper extends SQLiteOpenHelper {

	public MenuDatabaseHelper(Context context) {
		super(context, "printhand_menu.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE printhand_menu (id text primary key, position integer, enabled integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
