/*
 * Lets the user reorder menu entries by dragging and toggle them by tapping, keeping both in the
 * "printhand_menu" SQLite table. onActivityCreated opens the database, and loadMenuItems reads
 * each row's id, position and enabled flag, sorts the items and binds a MenuAdapter plus check
 * states to the DragSortListView. Clicks flip the enabled column directly in SQL. Drops move the
 * item in the adapter, shift the check marks and renumber positions in the table. onPause sets
 * PrintHand.menuRebuildPending, and onDestroyView closes the database opened in onActivityCreated.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.MenuAdapter;
import com.torrofen.printhand.ui.widget.MenuItem2;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.MenuDatabaseHelper;
import com.torrofen.printhand.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsMenuFragment extends SettingsDetailsFragment {
	
	private DragSortListView listView;
	private SQLiteDatabase database;

	MenuAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (DragSortListView) inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
		listView.setDragEnabled(true);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Opened writable because clicks and drops write to it directly. The handle is closed in
		// onDestroyView().
		database = new MenuDatabaseHelper(getActivity()).getWritableDatabase();
		loadMenuItems();
		
		listView.setDropListener(dropListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Raises the flag on every pause, whether or not anything changed.
		PrintHand.menuRebuildPending = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The database is only assigned in onActivityCreated, so it can still be null if the view
		// is destroyed before then.
		if (database != null) {
			database.close();
		}
	}
	
	public void loadMenuItems() {
		ArrayList<MenuItem2> menuItems = ListFactory.createList();
		SparseBooleanArray checkedItems = new SparseBooleanArray();
		
		// Columns are read by index, so the code assumes the table's column order is id, position,
		// enabled.
		Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				String id = cursor.getString(0);
				int position = cursor.getInt(1);
				boolean checked = cursor.getInt(2) == 1;
				
				menuItems.add(new MenuItem2(id, ActivityUtil.menuIconIds.get(id), ActivityUtil.sourceLabelIds.get(id), position));
				// Check states are keyed by the stored position value rather than by row order in
				// the cursor.
				checkedItems.append(position, checked);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		Collections.sort(menuItems);
		
		adapter = new MenuAdapter(getActivity(), menuItems);
		listView.setAdapter(adapter);
		listView.setItemsChecked(checkedItems);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// NOT enabled flips the stored 1 and 0; the list is not reloaded afterwards.
				database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[] { adapter.getItemAt(position).getId() });
			}
		});
	}
	
	private DragSortListView.DropListener dropListener =
        new DragSortListView.DropListener() {
            @Override
            public void onDrop(int from, int to) {
            	if (from != to) {
            		MenuItem2 item = adapter.getItemAt(from);
                    adapter.removeItem(item);
                    adapter.insertItem(item, to);
                    listView.shiftCheckedItems(from, to);
                    
                    // Example of a drop from 2 to 5: sign "-" with position >= 2 AND position <= 5
                    // shifts rows 3, 4 and 5 down to 2, 3 and 4, and the moved row is then set to
                    // 5. A drop from 5 to 2 uses "+" to move rows 2 to 4 up by one before setting
                    // the moved row to 2.
                    String sign = (from < to) ? "-" : "+";
                    String fromComparison = (from < to) ? " >= " : " <= ", toComparison = (from < to) ? " <= " : " >= ";
                    database.execSQL("UPDATE printhand_menu SET position = position " + sign + " 1 WHERE position" + fromComparison + from + " AND position"
                    		+ toComparison + to + ";");
                    
                    ContentValues values = new ContentValues();
                    values.put("position", to);
                    // Runs after the range shift, which has also shifted the moved row itself, so
                    // its final position is written explicitly.
                    database.update("printhand_menu", values, "id=?", new String[] { item.getId() });
            	}
            }
        };
}
