/*
 * A selectable row for one value of a printer parameter, built from a ParameterValue's title or
 * from a plain name. Both constructors inflate the same layout into the view, then apply the theme
 * background and the large item height. Both end with setChecked, so the check icon matches the
 * initial state. The checked state shows only through the icon's visibility.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.ParameterValue;

public class ParameterValueView extends LinearLayout {
    
    private boolean checked;

    private TextView nameView;
    private ImageView checkIcon;

    public ParameterValueView(Context context, ParameterValue parameterValue, boolean checked) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.parameter_value, this);
        
        Resources resources = getResources();

        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.large_list_item_height));
        
        nameView = (TextView)findViewById(R.id.item_name);
        // Only the title is read; the ParameterValue object itself is not kept.
        nameView.setText(parameterValue.getTitle());
        
        checkIcon = (ImageView)findViewById(R.id.item_checked);

        // This must come after the checkIcon lookup, because setChecked writes to that view; the
        // same order holds in the other constructor.
        setChecked(checked);
    }
    
    public ParameterValueView(Context context, String name, boolean checked) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.parameter_value, this);
        
        Resources resources = getResources();

        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.large_list_item_height));
        
        nameView = (TextView)findViewById(R.id.item_name);
        nameView.setText(name);
        
        checkIcon = (ImageView)findViewById(R.id.item_checked);

        setChecked(checked);
    }
    
    public void setName(String name) {
        nameView.setText(name);
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
        // GONE rather than INVISIBLE, so the icon takes no space in the row when unchecked.
        checkIcon.setVisibility(this.checked ? VISIBLE : GONE);
    }


}
