/*
 * Row view for one printer, showing its name, a location/owner line, a type icon, an optional
 * remove button and a check mark. The constructor picks the background and text color from the
 * dialogStyle and ownerAsText flags, then fills the fields through the same setters adapters call
 * when they recycle a row. The icon comes from one of two tables indexed by printer type, chosen
 * by dialogStyle.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;

public class PrinterRowView extends LinearLayout {

	/**
	 * Indexed by printer type for normal rows; a type at or beyond its 11 entries gets the generic
	 * printer icon.
	 */
	static final int printerIcons[] = {
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_bt,
		R.drawable.icon_printer2_cloud,
		R.drawable.icon_printer2_smb,
		R.drawable.icon_printer2_usb,
		R.drawable.icon_printer2_ph,
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_business,
		R.drawable.icon_printer2_scan,
		R.drawable.icon_printer2_mfp,
	};
	
	/**
	 * Dialog-style table with 12 entries; a type beyond it gets the small generic printer icon.
	 */
	static final int dialogIcons[] = {
		R.drawable.icon_wifi_s,
		R.drawable.icon_bluetooth_s,
		R.drawable.icon_cloud_s,
		R.drawable.icon_smb_s,
		R.drawable.icon_usb_s,
		R.drawable.icon_ph_s,
		R.drawable.icon_wifi_s,
		R.drawable.icon_wifi_s,
		R.drawable.icon_business_s,
		R.drawable.icon_wifi_s,
		R.drawable.icon_wifi_s,
		R.drawable.icon_pdf_s,
	};
	
	/**
	 * Fixed at construction; setType reads it to choose the icon table.
	 */
	boolean dialogStyle;
	
	TextView nameView;
	TextView ownerView;
	ImageView iconView;
	LinearLayout removeButton;
	LinearLayout checkedMark;

	public PrinterRowView(Context context, Printer2 printer) {
		this(context, printer, false, false, false);
	}
	
	public PrinterRowView(Context context, Printer2 printer, boolean dialogStyle, boolean ownerAsText, boolean withRemoveButton) {
		super(context);
		this.dialogStyle = dialogStyle;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_printer, this);

		int resid = R.drawable.list_bg; 
		// Dialog style takes priority over the dark theme when choosing the background.
		if (dialogStyle) resid = R.drawable.dialog_list_bg;
		else if (PrintHand.isBlackTheme) resid = R.drawable.list_bg_dark;
		
		setBackgroundDrawable(getResources().getDrawable(resid));		
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(printer.getTitle());
		
		// ownerAsText forces the light-theme text color whatever the theme; with neither flag, the
		// layout's own color stays.
		if (ownerAsText) nameView.setTextColor(getResources().getColorStateList(R.color.button_color));
		else if (dialogStyle) nameView.setTextColor(getResources().getColorStateList((PrintHand.isBlackTheme) ? R.color.button_color_dark : R.color.button_color));
		
		ownerView = (TextView) findViewById(R.id.item_owner);
		setOwner(printer.getOwnerName(), printer.getDescription());

		iconView = (ImageView) findViewById(R.id.item_icon);
		setType(printer.getType());		

		removeButton = (LinearLayout) findViewById(R.id.bt_remove_recent_printer);
		setRemoveable(withRemoveButton);
		checkedMark = (LinearLayout) findViewById(R.id.item_checked);
	}

	public void setName(String title) {
		nameView.setText(title);
	}

	public void setRemoveable(boolean removeable) {
		removeButton.setVisibility(removeable ? VISIBLE : GONE);
	}

	public void setOnRemoveButtonClickListener(View.OnClickListener listener) {
		removeButton.setOnClickListener(listener);
	}

	public void setChecked(boolean checked) {
		checkedMark.setVisibility(checked ? VISIBLE : GONE);
	}
	
	public void setOwner(String name, String location) {
		// A part counts as empty when it is null or only whitespace.
		boolean locationEmpty = location == null || location.trim().length() == 0; 
		boolean ownerEmpty = name == null || name.trim().length() == 0; 
		
		// ", " is added only when both parts are present: location "Office" with owner "admin"
		// gives "Office, admin", and an owner alone gives just "admin".
		ownerView.setText(
			(locationEmpty ? "" : location) +
			((ownerEmpty || locationEmpty) ? "" : ", ") +
			(ownerEmpty ? "" : name)
		);
		// The line is hidden only when both parts are empty.
		ownerView.setVisibility(ownerEmpty && locationEmpty ? GONE : VISIBLE);
	}
	
	public void setType(int type) {
		// A type at or past the table's length falls back to a generic icon, so type 99 always
		// does.
		if (dialogStyle) 
			iconView.setImageResource(type < dialogIcons.length ? dialogIcons[type] : R.drawable.icon_printer2_s);
		else
			iconView.setImageResource(type < printerIcons.length ? printerIcons[type] : R.drawable.icon_printer2);
	}
	
}
