/*
 * Adapter for a list that mixes printers, discovery notices and a parent-path entry, turning each
 * into a row view in getView. Printers use PrinterRowView, and the other two kinds share
 * DiscoverRowView. On every bind, a printer row's check mark is recomputed from the print service
 * manager's connected printer.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrinterHolder;
import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.Printer2;

import java.util.List;

public class MixedListAdapter extends BaseAdapter {

	private Context context;
	private List<Object> items;
	
	public MixedListAdapter(Context context, List<Object> items) {
		this.context = context;
		this.items = items;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;	
		// The row kind is chosen by the item's runtime type; anything that is not a Printer2 or a
		// DiscoverNotice is cast to ParentEntry.
		Object item = items.get(position);
		
		// add printer
		if (item instanceof Printer2) {
			Printer2 printer = (Printer2) item;
			// A recycled view is reused only if it is the matching row class, because the list may
			// hand back a view built for another kind of row; otherwise a new row is built from
			// the item.
			if (convertView != null && convertView instanceof PrinterRowView) {
				v =  convertView;
				((PrinterRowView) v).setName(printer.getTitle());
				((PrinterRowView) v).setOwner(printer.getOwnerName(), printer.getDescription());
				((PrinterRowView) v).setType(printer.getType());
			}
			else {				
				v = new PrinterRowView(context, printer);
			}
			
			// The row is checked only when its printer equals the connected printer, and it stays
			// unchecked when nothing is connected.
			Printer2 connectedPrinter = PrintHand.printServiceManager.getConnectedPrinter();
			((PrinterRowView) v).setChecked(connectedPrinter != null ? connectedPrinter.equals(printer) : false);
		}
		
		else if (item instanceof DiscoverNotice) {
			DiscoverNotice notice = (DiscoverNotice) item;
			if (convertView != null && convertView instanceof DiscoverRowView) {
				v =  convertView;
				((DiscoverRowView) v).setName(notice.getName());
				((DiscoverRowView) v).setDescription(notice.getDescription());
				((DiscoverRowView) v).setType(notice.getType());
			}
			else {
				v = new DiscoverRowView(context, notice);
			}
		}
		
		// add parent path
		else {
			PrinterHolder.ParentEntry parentEntry = (PrinterHolder.ParentEntry) item;
			// A parent entry reuses a DiscoverRowView with the fixed label "..", no description
			// and type 99, which is past both icon tables in PrinterRowView-style lookups.
			if (convertView != null && convertView instanceof DiscoverRowView) {
				v =  convertView;
				((DiscoverRowView) v).setName("..");
				((DiscoverRowView) v).setDescription(null);
				((DiscoverRowView) v).setType(99);
			}
			else {
				v = new DiscoverRowView(context, parentEntry);
			}
		}
		
		return v;
	}

}
