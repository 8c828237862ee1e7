/*
 * Implements ListAdapter directly over a Vector of mail messages. It keeps its own observer list,
 * so clearMessages and addMessages refresh attached lists through notifyChanged. getView also
 * drives paging: drawing the last row asks the owning fragment to load more from its current
 * folder, starting at the current count, unless a load is already running or the folder is up to
 * date. Each row shows the subject (bold when unseen), the senders, a compact date, a star and an
 * attachment indicator, and its tag carries those texts.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.mail.EmailAddress;
import com.torrofen.printhand.mail.MailFlag;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.ui.MailAccountsFragment;
import com.torrofen.printhand.util.ListFactory;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MailListAdapter implements ListAdapter {

	private Vector<MailMessage> messages;

	private boolean showBriefList;
	private MailAccountsFragment fragment;

	/**
	 * Created lazily on the first registration. While it is null, notifyChanged does nothing.
	 */
	private List<DataSetObserver> observers = null;

	/**
	 * The three formats are static and shared, with US month names. SimpleDateFormat is not
	 * thread-safe, so any use off the UI thread needs its own synchronisation.
	 */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"h:mm a", new java.text.DateFormatSymbols(Locale.US));
	public static final SimpleDateFormat dayFormat = new SimpleDateFormat(
			"MMM d", new java.text.DateFormatSymbols(Locale.US));
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"M/d/yyyy", new java.text.DateFormatSymbols(Locale.US));

	public MailListAdapter(MailAccountsFragment parent) {
		super();
		fragment = parent;
		messages = new Vector<MailMessage>();
		showBriefList = parent.isBriefListShown();
	}

	public void clearMessages() {
		messages.clear();
		notifyChanged();
	}

	/**
	 * Inserts the batch at messageNumber, which must lie between 0 and the current size, and
	 * ignores a null batch. For an out-of-range index Vector.addAll throws
	 * ArrayIndexOutOfBoundsException; that exception is swallowed, so the list stays unchanged and
	 * observers are not notified.
	 */
	public void addMessages(MailMessage[] messages, int messageNumber) {
		try {
			if (messages != null) {
				this.messages.addAll(messageNumber,
						Arrays.asList(messages));
				notifyChanged();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public MailMessage getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver o) {
		if (observers == null)
			observers = ListFactory.newList();
		// Duplicates are skipped, so registering twice does not lead to two onChanged calls for
		// one change.
		if (!observers.contains(o))
			observers.add(o);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null)
			observers.remove(observer);
	}

	/**
	 * Each registered observer gets onChanged in the order it registered.
	 */
	public void notifyChanged() {
		if (observers != null)
			for (DataSetObserver observer : observers)
				observer.onChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reaching the last row starts loading the next messages
		if ((position == getCount() - 1) && (fragment.loader == null)
				&& (!fragment.upToDate)) {
			// Loading starts only when the last row is drawn, no loader is active and the folder
			// is not up to date. getCount() serves as the start offset, so a list showing 50
			// messages requests from index 50 on.
			fragment.statusView.setText(R.string.label_loading);
			fragment.loadMessages(
					fragment.currentFolder,
					getCount());
		}

		// Rows are inflated only when no recycled view is offered. The subject, sender, star and
		// paperclip of a recycled row are all rewritten below.
		if (convertView == null) {
			convertView = fragment.getActivity().getLayoutInflater()
					.inflate(R.layout.row_mail, parent, false);
		}

		MailMessage message = getMessage(position);
		
		String subject = message.getSubject();

		TextView subjectView = (TextView) convertView.findViewById(R.id.snippet);

		// The typeface is set in both branches because a recycled row may still be bold from an
		// unseen message.
		if (message.isSet(MailFlag.SEEN)) {
			subjectView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			subjectView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		}
		subjectView.setText(subject);

		String from = EmailAddress
				.join(message.getFrom());
		((TextView) convertView.findViewById(R.id.from))
				.setText(from);

		Date date = message.getSentDate();
		String dateStr = "";

		if (date != null) {
			Date now = new Date();
			// Shows only as much detail as needed: a different year gives M/d/yyyy, the same year
			// but another month or day gives a form like Mar 5, and today gives a form like 3:07
			// PM. The Date getters use the default time zone.
			if (now.getYear() != date.getYear()) {
				dateStr = dateFormat.format(date);
			} else if (now.getMonth() != date.getMonth()
					|| now.getDate() != date.getDate()) {
				dateStr = dayFormat.format(date);
			} else {
				dateStr = timeFormat.format(date);
			}
			((TextView) convertView.findViewById(R.id.date))
					.setText(dateStr);
		}

		((ImageView) convertView.findViewById(R.id.star)).setImageResource(message
				.isSet(MailFlag.FLAGGED) ? R.drawable.ps_star_on
				: R.drawable.ps_star_off);

		convertView.findViewById(R.id.labels).setVisibility(View.GONE);
		convertView.findViewById(R.id.paperclip).setVisibility(message.hasAttachments() ? View.VISIBLE
				: View.GONE);
		
		// The tag holds the subject, the sender text and the formatted date, in that order.
		// dateStr stays empty when the message has no sent date.
		convertView.setTag(new String []{subject, from, dateStr});

		return convertView;
	}

}
