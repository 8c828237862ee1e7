/*
 * Backs a grid of checkable thumbnails from an in-memory list of checklist items that callers fill
 * with addItem and empty with clear. The checked state lives on the items themselves, so
 * selectAll, the checked count and the checked id and name lists all scan the same list in order.
 * getView copies each item's checked state onto the view it returns and hands the item's image
 * source to the settings store, which fills the view's inner image.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrofen.printhand.AppState;
import com.torrofen.printhand.PrintHand;

import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {

    private Context context;

    private volatile ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();

    public ThumbnailAdapter(Context context) {
        super();
        this.context = context;
    }

    public void addItem(ChecklistItem item) {
        items.add(item);
    }

    /**
     * Changes item state only; rows already on screen show it after their next getView, since
     * nothing here notifies the list.
     */
    public void selectAll(boolean selected) {
        for (ChecklistItem i : items) {
            i.setChecked(selected);
        }
    }

    public int getCheckedCount() {
        int count = 0;
        for (ChecklistItem i : items) {
            if (i.checked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ids come back in list order, matching getCheckedNames entry for entry as long as the list is
     * not changed between the two calls.
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (ChecklistItem i : items) {
            if (i.checked) {
                ids.add(i.id);
            }
        }
        return ids;
    }

    public ArrayList<String> getCheckedNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (ChecklistItem i : items) {
            if (i.checked) {
                names.add(i.name);
            }
        }
        return names;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        items.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChecklistItem item = items.get(position);
        CheckableImageView view;

        if (convertView == null) {
            view = new CheckableImageView(context, item.isChecked());
            // Height is 100 multiplied by the density value, truncated to int, e.g. a density of
            // 1.5 gives 150 pixels; width fills the grid column.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * AppState.density)));
            PrintHand.getSettingsStore().displayImage(item.getImageSource(), view.getImage());
        } else {
            view = (CheckableImageView) convertView;
            PrintHand.getSettingsStore().displayImage(item.getImageSource(), view.getImage());
            // A recycled view still carries the checked state of its previous item, so it is set
            // explicitly here; a new view gets it from its constructor instead.
            view.setChecked(item.isChecked());
        }

        return view;

    }

}
