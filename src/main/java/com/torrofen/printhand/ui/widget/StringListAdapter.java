/*
 * Adapts a list of strings to a list view, inflating either a menu row or a one-line row according
 * to a flag fixed at construction. Recycled rows are reused through a holder kept in the view's
 * tag, so each later bind only sets text. The caller's list is kept, not copied, so its size and
 * contents are read afresh on each call.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

    private List<String> items;
    private LayoutInflater inflater;
    /**
     * Never changes after construction, so every recycled row came from the same layout, and both
     * layouts must contain the item_text view the holder looks up.
     */
    private boolean menuLayout;

    public StringListAdapter(Context context, List<String> items) {
        this(context, items, false);
    }

    public StringListAdapter(Context context, List<String> items, boolean menuLayout) {
        super();
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.menuLayout = menuLayout;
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
        // The position doubles as the id, so an id follows the slot rather than the string in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(menuLayout ? R.layout.row_menu : R.layout.row_one_line, parent, false);
            // A new row gets its text through the holder constructor; recycled rows take the else
            // branch and skip the findViewById lookup.
            convertView.setTag(new TextRowHolder(convertView, items.get(position)));
        } else {
            ((TextRowHolder) convertView.getTag()).textView.setText(items.get(position));
        }

        return convertView;
    }

    static class TextRowHolder {
        public TextView textView;

        TextRowHolder(View base, String text) {
            textView = (TextView) base.findViewById(R.id.item_text);
            textView.setText(text);
        }
    };

}
