/*
 * A file-browser row view that inflates its layout into itself and shows a name, an optional
 * details line and a type icon taken from a shared table indexed by type. The setters change those
 * same views later, and a null details string hides the details line entirely.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;

public class ExplorerRow extends LinearLayout {

    ImageView iconView;
    TextView nameView;
    TextView detailsView;

    public ExplorerRow(Context context, String name, int type, String details) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_explorer, this);

        nameView = (TextView) findViewById(R.id.item_name);
        nameView.setText(name);

        detailsView = (TextView) findViewById(R.id.item_details);
        if (details != null) {
            detailsView.setText(details);
        } else {
            // GONE rather than INVISIBLE, so the row collapses to the name alone instead of
            // keeping blank space for the details.
            detailsView.setVisibility(View.GONE);
        }

        iconView = (ImageView) findViewById(R.id.item_icon);
        // A type at or beyond the table length falls back to the folder icon.
        iconView.setImageResource(type < XFile.iconResIds.length ? XFile.iconResIds[type] : R.drawable.icon_folder);

    }

    public void setDescription(String desc) {
        if (desc != null) {
            detailsView.setText(desc);
            // Visibility is reset here because an earlier null description may have left the line
            // GONE.
            detailsView.setVisibility(View.VISIBLE);
        } else {
            detailsView.setVisibility(View.GONE);
        }
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setType(int type) {
        iconView.setImageResource(type < XFile.iconResIds.length ? XFile.iconResIds[type] : R.drawable.icon_folder);
    }

    public void setIcon(int iconResId) {
        iconView.setImageResource(R.drawable.icon_folder);
    }

}
