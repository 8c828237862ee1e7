package com.torrofen.printhand.ui.widget;

import android.database.CharArrayBuffer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a contacts row, kept in the row's tag, and the buffer its name is copied into.
 */
class ContactViewHolder {

	View header;
	TextView headerText;
	TextView itemName;
	ImageView itemIcon;
	ImageView itemChecked;
	final CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
}
