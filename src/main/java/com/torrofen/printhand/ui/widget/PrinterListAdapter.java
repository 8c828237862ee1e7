/*
 * Lists Printer2 entries as PrinterRowView rows, marks the connected printer, and in removable
 * mode puts a remove button on every other row. A removal drops the printer from both the backing
 * list and the service's recent printers, then refreshes the list.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

	private Context context;
	private List<Printer2> printers;
	/**
	 * showType becomes PrinterRowView's dialogStyle flag and showOwner its ownerAsText flag; both
	 * apply only to rows built new.
	 */
	private boolean showType = false;
	private boolean showOwner = false;
	private boolean removable = false;
	
	public PrinterListAdapter(Context context, List<Printer2> printers) {
		this.context = context;
		this.printers = printers;
	}
	
	public PrinterListAdapter(Context context, List<Printer2> printers, boolean showType, boolean showOwner, boolean removable) {
		this.context = context;
		this.printers = printers;
		this.showType = showType;
		this.showOwner = showOwner;
		this.removable = removable;
	}
	
	public int getCount() {
		return printers.size();
	}

	public Object getItem(int position) {
		return printers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Printer2 printer = printers.get(position);
		PrinterRowView view = null;
		
		if (convertView == null) {
			view = new PrinterRowView(context, printer, showType, showOwner, removable);
		}
		else {
			// A recycled view must be a PrinterRowView; only its name, owner line and type are
			// reset, and its style flags stay as they were built.
			view = (PrinterRowView) convertView;
			view.setName(printer.getTitle());
			view.setOwner(printer.getOwnerName(), printer.getDescription());
			view.setType(printer.getType());
		}

		Printer2 currentPrinter = PrintHand.printServiceManager.getConnectedPrinter();
		boolean isCurrent = currentPrinter != null ? currentPrinter.equals(printer) : false;
		view.setChecked(isCurrent);
		view.setEnabled(true);
			
		// The connected printer never gets a remove button, even in removable mode.
		if (removable && !isCurrent) {
			view.setRemoveable(true);
			// The listener captures this bind's position and printer; a later bind sets a new
			// listener or hides the button.
			view.setOnRemoveButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes from the same list the adapter reads, so getCount is already one
					// smaller when notifyDataSetChanged runs.
					printers.remove(position);
					PrintHand.printServiceManager.removeRecentPrinter(printer);
					notifyDataSetChanged();
				}
			});
		}
		else {
			view.setRemoveable(false);
		}
		
		return view;
	}

}
