package com.torrofen.printhand.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until PrintHand is in the build
public class MenuDatabaseHelperTest {

	@Test
	public void menuTableKeepsSourceOrderAndState() {
		SQLiteDatabase db = new MenuDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("id", "files");
		row.put("position", 2);
		row.put("enabled", 0);
		db.insert("printhand_menu", null, row);
		Cursor c = db.query("printhand_menu", new String[] {"position", "enabled"}, "id=?", new String[] {"files"}, null, null, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		assertEquals(0, c.getInt(1));
		c.close();
	}
}
