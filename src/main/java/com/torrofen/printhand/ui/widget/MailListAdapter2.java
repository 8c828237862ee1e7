/*
 * Lists mail thread summaries held in a Vector, fills row_mail views from them, and tells its own
 * registered observers whenever rows are added or cleared. Binding the last row asks the owning
 * fragment to fetch more threads, so scrolling to the bottom pages data in, and the results come
 * back through addMessage. A date shows as the time of day for today, as month and day for earlier
 * this year, and as the full numeric date for other years.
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
import com.torrofen.printhand.gmail.Gmail.ThreadSummary;
import com.torrofen.printhand.ui.GmailThreadsFragment;
import com.torrofen.printhand.util.ListFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MailListAdapter2 implements ListAdapter {

	/**
	 * Fixed to Locale.US, so month names and the AM/PM marker appear in English on any device.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
	public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM d", Locale.US);
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M/d/yyyy", Locale.US);

	private GmailThreadsFragment fragment;
	private List<DataSetObserver> observers = null;
	/**
	 * Vector's methods are synchronized, so each single add, get or size call is atomic.
	 */
	private volatile Vector<ThreadSummary> messages;

	public MailListAdapter2(GmailThreadsFragment fragment) {
		this.fragment = fragment;
		messages = new Vector<ThreadSummary>();
	}

	public void clear() {
		messages.clear();
		notifyObservers();
	}

	public void addMessage(ThreadSummary message) {
		// A null summary is ignored and triggers no notification.
		if (message != null) {
			messages.add(message);
			notifyObservers();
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
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each id is the row's position; rows here are only appended or cleared, so a row keeps
		// its id until clear.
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
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer list is created on first registration; registering the same observer again
		// is ignored, so each observer hears one onChanged per change.
		if (this.observers == null) {
			this.observers = ListFactory.newArrayList();
		}
		if (!this.observers.contains(observer)) {
			this.observers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (this.observers != null) {
			this.observers.remove(observer);
		}
	}

	public void notifyObservers() {
		if (this.observers != null) {
			// Calls onChanged on each observer in registration order.
			int count = this.observers.size();
			for (int i = 0; i < count; i++) {
				this.observers.get(i).onChanged();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ThreadSummary threadSummary = (ThreadSummary)getItem(position);

		// Binding the last row starts the next page. This happens only while more pages are pending and
		// no loader thread is running, and the footer is added only once.
		if (position == (getCount() - 1)) {
			if (fragment.hasMoreThreads() && fragment.loaderThread == null) {

				fragment.footerView.setText(R.string.label_loading);
				if (fragment.threadList.getFooterViewsCount() == 0) {
					fragment.threadList.addFooterView(fragment.footerView);
				}
				fragment.loadThreads();

			}
		}

		View view = convertView;
		if (view == null) {
			// Inflated with the parent for layout parameters but not attached, because the
			// ListView attaches the rows it receives.
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.row_mail, parent, false);
		}

		ImageView star = (ImageView) view.findViewById(R.id.star);
		if (threadSummary.starred) {
			star.setImageResource(R.drawable.ps_star_on);
		} else {
			star.setImageResource(R.drawable.ps_star_off);
		}

		TextView labels = (TextView) view.findViewById(R.id.labels);
		// The labels view is always hidden, including on recycled rows.
		labels.setVisibility(View.GONE);

		TextView snippet = (TextView) view.findViewById(R.id.snippet);
		snippet.setText(threadSummary.subject);

		TextView from = (TextView) view.findViewById(R.id.from);
		from.setText(threadSummary.senders);

		if (threadSummary.unread) {
			snippet.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			from.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		} else {
			snippet.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			from.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		Date messageDate = threadSummary.date;
		Date today = new Date();
		String dateStr;
		// If the years differ, the full numeric date is used. If the year, month and day all match
		// today, only the time is shown. Otherwise month and day are shown.
		if (today.getYear() != messageDate.getYear()) {
			dateStr = DATE_FORMAT.format(messageDate);
		} else if (today.getMonth() == messageDate.getMonth() && today.getDate() == messageDate.getDate()) {
			dateStr = TIME_FORMAT.format(messageDate);
		} else {
			dateStr = DAY_FORMAT.format(messageDate);
		}
		TextView date = (TextView) view.findViewById(R.id.date);
		date.setText(dateStr);

		view.findViewById(R.id.paperclip).setVisibility(threadSummary.hasAttachments ? View.VISIBLE : View.GONE);

		// Every returned row carries the string tag "thread".
		view.setTag("thread");

		return view;
	}

}
