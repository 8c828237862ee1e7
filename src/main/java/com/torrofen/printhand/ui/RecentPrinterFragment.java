/*
 * Lists the recently used printers plus the currently connected one and lets the user select one.
 * onCreateView inflates the list and sets activity and printCallback. onActivityCreated then
 * builds the list and shows either the list or the empty text. A tap shows progress and asks the
 * service manager to select the printer, and the outcome comes back through printCallback.
 * selectPrinter opens a context menu for the printer and records its first transport.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.Printer2;

import java.util.List;

public class RecentPrinterFragment extends PrinterDetailsFragment {
	
	private View recentView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null)
			return null;
		
		recentView = inflater.inflate(
				R.layout.fragment_printer_details_recent, container, false);
		
		listView = (ListView)recentView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// activity and printCallback are set here, so onActivityCreated() and item clicks can use them once the
		// view exists.
		activity = (HostActivity) getActivity();
		
		printCallback = new PrintEventHandler(printHandler);

		return recentView;

	}
	
	
	/**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        printers = ListFactory.newList();
        printers.addAll(PrintHand.printServiceManager.getRecentPrinters());
        
        Printer2 defaultPrinter = PrintHand.printServiceManager.getConnectedPrinter();
        if (defaultPrinter != null) {
        	// The connected printer is appended after the recent ones.
        	printers.add(defaultPrinter);
        }
        
        // With no printers, no adapter is set and only the empty text is visible.
        if (printers.size() > 0) {

        	printerAdapter = new PrinterListAdapter(getActivity(), printers, false, false, true);

        	recentView.findViewById(R.id.text_empty).setVisibility(View.GONE);
        	recentView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        	listView.setAdapter(printerAdapter);
        	
        } else {

        	recentView.findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
        	recentView.findViewById(android.R.id.list).setVisibility(View.GONE);
        	
        }
        
    }

    @Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPrinterItemClick(ListView l, View v, int position, long index) {
    	activity.showProgress(getResources().getString(R.string.label_processing));
		ActivityPrinter.selectedPrinter = printers.get(position);
		// Progress is shown before the request. printCallback reports the result.
		PrintHand.printServiceManager.selectPrinter(ActivityPrinter.selectedPrinter, true, printCallback);
	}

	@Override
	protected void selectPrinter(int position) { 
	   	// Custom builds skip the context menu completely.
	   	if (!VendorCheck.isCustomBuild()) {
	
		   Object item = printerAdapter.getItem(position);
		   if (item instanceof Printer2) {

			   ActivityPrinter.selectedPrinter = (Printer2) item;
		
			   int printerType = ActivityPrinter.selectedPrinter.getType();
	
			   // The second flag is false for printer types 2 and 5.
			   showContextMenu(printers.get(position).getTitle(), !(printerType == 2 || printerType == 5), true);
		
			   List<ConnectionSpec> connList = ActivityPrinter.selectedPrinter.getTransports();
			   // printerSettings changes only when the printer has at least one transport.
			   // Otherwise it keeps its previous value.
			   if (connList != null && connList.size() > 0)
			       ActivityPrinter.printerSettings  = ActivityPrinter.selectedPrinter.getTransports().get(0);
		   }
	   	}
	
	  }
	
	
}
