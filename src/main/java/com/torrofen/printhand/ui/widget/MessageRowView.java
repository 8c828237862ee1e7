/*
 * A checkable list row for a message header that inflates its layout into itself and offers
 * setters, so an adapter can rebind a recycled row. setChecked keeps the checked flag and the
 * check icon in step, and the read state shows or hides an unread indicator. Background and
 * minimum height follow the app-wide theme flag.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class MessageRowView extends LinearLayout implements Checkable {
	
	TextView fromView;
	TextView dateView;
	TextView subjectView;
	ImageView checkedIcon;

	boolean checked;
	
	View unreadIndicator;
	
	public MessageRowView(Context context, MessageHeader header) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_message, this);
		
		Resources resources = getResources();

		setBackgroundDrawable(resources.getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)resources.getDimension(R.dimen.simple_list_item_height));
		
		fromView = (TextView)findViewById(R.id.item_from);
		// A count of 2 or more is appended, so a header named Sales with 3 messages shows "Sales
		// (3) " with a trailing space. A count of 1 shows the name alone.
		fromView.setText(header.name + (header.messageCount > 1 ? " (" + header.messageCount + ") " : ""));
		
		subjectView = (TextView)findViewById(R.id.item_subject);
		subjectView.setText(header.subject);
		
		dateView = (TextView)findViewById(R.id.item_date);
		dateView.setText(header.date);
		
		unreadIndicator = findViewById(R.id.unread_indicator);
		setRead(header.read);
		
		// checkedIcon is only assigned here and construction never calls setChecked, so the row
		// shows whatever icon the layout defines until setChecked or toggle runs.
		checkedIcon = (ImageView)findViewById(R.id.item_checked);

	}
	
	public void setFrom(String from, int count) {
		// Unlike the constructor, the suffix here has no trailing space, so 3 gives "Sales (3)".
		fromView.setText(from + (count > 1 ? " (" + count + ")" : ""));
	}
	
	public void setSubject(String subject) {
		subjectView.setText(subject);
	}
	
	public void setRead(boolean read) {
		// Read rows use INVISIBLE, which keeps the indicator's space, so the text lines up the
		// same for read and unread rows.
		unreadIndicator.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setDate(String date) {
		dateView.setText(date);
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		checkedIcon.setImageDrawable(getResources().getDrawable(checked ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// The field is flipped first and then passed to setChecked, which stores it again and
		// swaps the icon.
		checked = !checked;
		setChecked(checked);
	}
}
