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

/**
 * Items are Printer2, DiscoverNotice, or anything else treated as PrinterHolder.ParentEntry by the
 * cast.
 */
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
		Object e = items.get(position);
		
		// add printer
		if (e instanceof Printer2) {
			Printer2 p = (Printer2) e;
			// Reuses only a row of the matching class. instanceof is false for null.
			if (convertView != null && convertView instanceof PrinterRowView) {
				v =  (PrinterRowView) convertView;
				((PrinterRowView) v).setName(p.getTitle());
				((PrinterRowView) v).setOwner(p.getOwnerName(), p.getDescription());
				((PrinterRowView) v).setType(p.getType());
			}
			else {				
				v = new PrinterRowView(context, p);
			}
			
			// The check mark is recomputed on each bind, so a reused row never keeps a stale mark.
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			((PrinterRowView) v).setChecked(printer != null ? printer.equals(p) : false);
		}
		
		else if (e instanceof DiscoverNotice) {
			DiscoverNotice s = (DiscoverNotice) e;
			if (convertView != null && convertView instanceof DiscoverRowView) {
				v =  (DiscoverRowView) convertView;
				((DiscoverRowView) v).setName(s.getName());
				((DiscoverRowView) v).setDescription(s.getDescription());
				((DiscoverRowView) v).setType(s.getType());
			}
			else {
				v = new DiscoverRowView(context, s);
			}
		}
		
		// add parent path
		else {
			// A parent entry shows as a ".." row with no description and type 99.
			PrinterHolder.ParentEntry pe = (PrinterHolder.ParentEntry) e;
			if (convertView != null && convertView instanceof DiscoverRowView) {
				v =  (DiscoverRowView) convertView;
				((DiscoverRowView) v).setName("..");
				((DiscoverRowView) v).setDescription(null);
				((DiscoverRowView) v).setType(99);
			}
			else {
				v = new DiscoverRowView(context, pe);
			}
		}
		
		return v;
	}

}
