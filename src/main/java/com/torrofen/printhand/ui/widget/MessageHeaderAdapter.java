package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

/**
 * Custom adapter for list, which will hold list of message headers
 *
 */
public class MessageHeaderAdapter extends BaseAdapter {

	private Vector<MessageHeader> headers;
	private Context context;

	/**
	 * 
	 * Simply stores context and list of data
	 * 
	 * @param context    Context
	 * @param headers    List of message headers
	 */
	public MessageHeaderAdapter(Context context, Vector<MessageHeader> headers) {
		// The vector is held, not copied, so changes to it show after notifyDataSetChanged.
		this.headers = headers;
		this.context = context;
	}

	public int getCount() {
		return headers.size();
	}

	public Object getItem(int position) {
		return headers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * New rows take every field from the constructor; recycled rows are refreshed field by field,
	 * so a field added to MessageHeader must be set in both branches.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageHeader header = headers.get(position);
		MessageRowView messageRowView;
		if (convertView == null) {
			messageRowView = new MessageRowView(context, header);
		} else {
			messageRowView = (MessageRowView)convertView;
			messageRowView.setFrom(header.name, header.messageCount);
			messageRowView.setSubject(header.subject);
			messageRowView.setDate(header.date);
			messageRowView.setRead(header.read);
		}
		
		
		return messageRowView;
	}
}
