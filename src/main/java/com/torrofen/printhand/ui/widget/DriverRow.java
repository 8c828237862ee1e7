/*
 * A list row view that inflates its row layout into itself and picks its background by a global
 * dark-theme flag. It shows a name beside an icon chosen by an integer type, and the setters later
 * update those same two child views.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class DriverRow extends LinearLayout {

    /**
     * The array index is the type code: type 0 gives the printer icon and type 1 the folder icon.
     */
    static final int[] typeIcons = { R.drawable.icon_printer2, R.drawable.icon_folder };
    ImageView iconView;
    TextView nameView;

    public DriverRow(Context context, CharSequence name, int type) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_driver, this);
        setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
        setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));

        nameView = (TextView) findViewById(R.id.item_name);
        nameView.setText(name);

        iconView = (ImageView) findViewById(R.id.item_icon);
        // A type at or past the array length falls back to the printer icon, e.g. type 5 shows the
        // printer icon.
        iconView.setImageResource(type < typeIcons.length ? typeIcons[type] : R.drawable.icon_printer2);

    }

    public void setName(CharSequence name) {
        nameView.setText(name);
    }

    public void setType(int type) {
        iconView.setImageResource(type < typeIcons.length ? typeIcons[type] : R.drawable.icon_printer2);
    }

}
