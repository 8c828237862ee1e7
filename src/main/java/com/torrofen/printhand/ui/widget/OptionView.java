/*
 * A name and value row for printer options. It can be built from XML attributes, or from code with
 * a plain name and value, a PrinterOption2 whose current value comes from the connected printer,
 * or an XOption's selected value. Every constructor inflates the same layout into itself and
 * applies the theme-dependent background and minimum height. setName and setValue update the row
 * later, and a null value hides the value text.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printservice.PrinterOption2;

public class OptionView extends LinearLayout {
    
    TextView nameView;
    TextView valueView;

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the XML constructor makes the row focusable; the ones used from code leave the
        // default.
        setFocusable(true);

        // Styleable indices 0 and 1 are read as name and value, so their order in the OptionView
        // styleable declaration matters. A missing attribute yields null.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OptionView, 0, 0);

        String name = attributes.getString(0);
        String value = attributes.getString(1);
        
        Resources resources = getResources();

        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.simple_list_item_height));

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.printer_parameter, this);

        nameView = (TextView)findViewById(R.id.item_name);
        nameView.setText(name);

        valueView = (TextView)findViewById(R.id.item_value);
        // This sets the text directly instead of going through setValue, so a missing value
        // attribute leaves the value view visible but empty.
        valueView.setText(value);

        // Recycling after both strings are read hands the TypedArray back to the framework; it
        // must not be touched after this.
        attributes.recycle();
    }

    public OptionView(Context context, String name, String value) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.printer_parameter, this);
        Resources resources = getResources();
        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.simple_list_item_height));

        nameView = (TextView)findViewById(R.id.item_name);
        nameView.setText(name);

        valueView = (TextView)findViewById(R.id.item_value);
        setValue(value);
    }

    public OptionView(Context context, PrinterOption2 option) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.printer_parameter, this);
        Resources resources = getResources();
        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.simple_list_item_height));

        nameView = (TextView)findViewById(R.id.item_name);
        nameView.setText(option.getName());

        valueView = (TextView)findViewById(R.id.item_value);
        // Shows the title of the connected printer's current value for this option. With no
        // connected printer, or no value set for this option, it shows an empty string, which
        // leaves the value view visible but blank.
        setValue(PrintHand.printServiceManager.getConnectedPrinter() == null ? "" : (PrintHand.printServiceManager.getConnectedPrinter().getOptionValue(option) == null ? "" : PrintHand.printServiceManager.getConnectedPrinter().getOptionValue(option).getTitle()));
    }

    public OptionView(Context context, XOption option) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.printer_parameter, this);
        Resources resources = getResources();
        setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
        setMinimumHeight((int)resources.getDimension(R.dimen.simple_list_item_height));

        nameView = (TextView)findViewById(R.id.item_name);
        nameView.setText(option.getName());

        valueView = (TextView)findViewById(R.id.item_value);
        // A null selected value hides the value text through setValue.
        setValue(option.getSelectedValue());
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setValue(String value) {
        // Only null hides the value. An empty string keeps the view visible but blank.
        valueView.setVisibility(value == null ? GONE : VISIBLE);
        valueView.setText(value);
    }
}
