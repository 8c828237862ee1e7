package com.torrofen.printhand.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ContactResolver;
import com.torrofen.printhand.ui.widget.MessageHeader;
import com.torrofen.printhand.ui.widget.MessageHeaderAdapter;
import com.torrofen.printhand.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The messages source: the SMS/MMS conversations (each thread's latest message, newest first) in
 * a multi-choice list; print opens ActivityPreviewMessages with the checked ones in "data".
 */
public class MessagesFragment extends BaseFragment {

	private ListView listView;
	private final Vector<MessageHeader> headers = new Vector<MessageHeader>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_details_messages, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		headers.clear();
		loadHeaders();
		listView.setAdapter(new MessageHeaderAdapter(getActivity(), headers));
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MessageHeader> chosen = new ArrayList<MessageHeader>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						chosen.add(headers.get(checked.keyAt(i)));
					}
				}
				if (chosen.isEmpty()) {
					Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(getActivity(), ActivityPreviewMessages.class);
					intent.putExtra("type", getType());
					intent.putExtra("data", chosen.toArray(new MessageHeader[chosen.size()]));
					startActivity(intent);
				}
			}
		});
		return rootView;
	}

	private void loadHeaders() {
		ContactResolver contacts = new ContactResolver(getActivity());
		Cursor cursor = getActivity().getContentResolver().query(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
				new String[] { "thread_id", "address", "body", "date", "read" }, null, null, "date DESC");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String address = cursor.getString(1);
				// the list gives no message count: the row shows the name alone
				headers.add(new MessageHeader(cursor.getLong(0), contacts.resolveName(address), address, cursor.getString(2),
						ActivityUtil.formatDate(getActivity(), cursor.getLong(3)), 0, cursor.getInt(4) != 0));
			}
		} finally {
			cursor.close();
		}
	}
}
