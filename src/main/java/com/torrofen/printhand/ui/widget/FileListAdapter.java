/*
 * Backs a list with a mutable list of XFile entries, building a FileRowView for each position or
 * rebinding a recycled one. toggleFiles expands or collapses a group: if all of its entries are
 * present they are removed, otherwise the group is inserted at the given position, and both paths
 * refresh the list. Type 1 entries are disabled, and type 13 rows get an indented icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.XFile;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
    
    private Context context;
    private List<XFile> files;
    
    public FileListAdapter(Context context, List<XFile> files) {
        this.context = context;
        this.files = files;
    }
    
    /**
     * Returns true when the group was removed and false when it was inserted. containsAll is true
     * for an empty group, so an empty group only triggers a refresh. position must lie between 0
     * and the current size, or addAll throws.
     */
    public boolean toggleFiles(int position, List<XFile> group) {
            if (files.containsAll(group)) {
                files.removeAll(group);
                notifyDataSetChanged();
                return true;
            } else {
                files.addAll(position, group);
                notifyDataSetChanged();
                return false;
            }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public boolean isEnabled(int position) {
		return files.get(position).type != 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XFile file = files.get(position);
		FileRowView row;
		if (convertView == null) {
			row = new FileRowView(context, file.title, file.type, file.info);
		} else {
			// Recycled views are cast to FileRowView, which holds because this adapter only ever
			// returns FileRowView rows. Every field is then reset for the new entry.
			row = (FileRowView)convertView;
			row.setName(file.title);
			row.setDescription(file.info);
			row.setType(file.type);
		}
		
		// The indent is reset to 0 for other types because a recycled row may still carry a
		// 20-pixel indent from a type 13 entry.
		if (file.type == 13) {
			row.setLeftMargin(20);
		} else {
			row.setLeftMargin(0);
		}
		
		return row;
	}

}
