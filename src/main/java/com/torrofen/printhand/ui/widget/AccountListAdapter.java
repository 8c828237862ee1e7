package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

import java.util.List;

/**
 * Custom adapter for list, which will hold list of Strings (in this case mail accounts)
 *
 */
public class AccountListAdapter extends BaseAdapter {

	private List<String> accounts;
	private LayoutInflater inflater;
	private Handler handler;
	private boolean removable;

	/**
	 * 
	 * Stores the list of data and gets a LayoutInflater
	 * 
	 * @param context    Context
	 * @param accounts   List of mail account names
	 */
	public AccountListAdapter(Context context, List<String> accounts) {
		// The list is held, not copied, so the remove button shrinks the caller's list.
		this.accounts = accounts;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * The handler is used only by the remove button, which appears only when removable is true.
	 */
	public AccountListAdapter(Context context, List<String> accounts, Handler handler, boolean removable) {
		this.accounts = accounts;
		inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.removable = removable;
	}

	public int getCount() {
		return accounts.size();
	}

	public Object getItem(int position) {
		return accounts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflate if needed
		AccountViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_account, parent, false);		
			
			// Initialize component caching
			holder = new AccountViewHolder(convertView, accounts.get(position));
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder)convertView.getTag();
			// Recycled rows reuse the holder from their first inflate and only need the label
			// refreshed.
			holder.label.setText(accounts.get(position));
		}
		
		// Set icon for item depending on position
		ImageView iconView = (ImageView) convertView.findViewById(R.id.item_icon);
		// The last entry is treated as the add-account row and gets its own icon.
		iconView.setImageResource(position == accounts.size()-1 ? R.drawable.icon_add_account : R.drawable.icon_account);
		
		// The last position is excluded, so the add-account row never shows a remove button.
		if (removable && position < accounts.size()-1) {
			// Show remove button, so user can delete account
			holder.setRemoveVisible(true);
			
			// Listen for remove button clicked, so actual account can be deleted
			holder.setOnRemoveClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Remove the account and tell the handler which position was deleted
					accounts.remove(position);
					notifyDataSetChanged();
					Message msg = Message.obtain();
					// Sent after the list is already shorter; arg1 is the index the removed
					// account had.
					msg.what = 4;
					msg.arg1 = position;
					handler.sendMessage(msg );
				}
			});
		} else {
			holder.setRemoveVisible(false);
		}

		return convertView;
	}

	/**
	 * Class that holds view for account item, it represents mail account
	 * 
	 *
	 */
	static class AccountViewHolder {
		public TextView label;
		public LinearLayout removeButton;

		AccountViewHolder(View base, String name) {
			label = ((TextView)base.findViewById(R.id.item_text));
			label.setText(name);
			removeButton = (LinearLayout) base.findViewById(R.id.bt_remove_account);
		}
		
		public void setRemoveVisible(boolean removable) {
			removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
		}
		
		public void setOnRemoveClickListener(View.OnClickListener listener) {
			removeButton.setOnClickListener(listener);
		}
	}
}
