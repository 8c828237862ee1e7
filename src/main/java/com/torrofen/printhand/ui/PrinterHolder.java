package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.SmbPrinterSetupDialog;
import com.torrofen.printhand.ui.widget.MixedListAdapter;
import com.torrofen.printservice.DiscoverListener2;
import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.Printer2;

import java.util.ArrayList;
import java.util.List;

/**
 * Windows-shared printers: browses the network's workgroups, servers and shares (".." goes up a
 * level). A printer found on a share is picked for its driver. Manual setup asks for the share's
 * path, domain, user and password; a browse that needs them asks too.
 */
public class PrinterHolder extends PrinterDetailsFragment {

	/** The running browse of the network, from the discovery or from the manual setup. */
	public static DiscoverListener2 networkBrowse;

	/** The ".." row. */
	public static class ParentEntry {
	}

	private ActivityPrinter.PrinterListListener listener;
	private final List<Object> items = new ArrayList<Object>();

	private final Handler browseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getView() == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					rootView.findViewById(R.id.scanning).setVisibility(View.VISIBLE);
					break;
				case 2:
				case 5:
					rootView.findViewById(R.id.scanning).setVisibility(View.GONE);
					break;
				case 3:
					// the share wants a user and password
					rootView.findViewById(R.id.scanning).setVisibility(View.GONE);
					showManualSetup();
					break;
			}
			refreshItems();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		activity = (HostActivity) getActivity();
		rootView.findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowse();
			}
		});
		rootView.findViewById(R.id.button_manual_setup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManualSetup();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listener = new ActivityPrinter.PrinterListListener(browseHandler);
		printerAdapter = new MixedListAdapter(activity, items);
		listView.setAdapter(printerAdapter);
		startBrowse();
	}

	private void startBrowse() {
		networkBrowse = PrintHand.printServiceManager.discoverHttp(listener);
	}

	private void showManualSetup() {
		new SmbPrinterSetupDialog(listener).show(getFragmentManager(), "dialog");
	}

	private void refreshItems() {
		items.clear();
		if (networkBrowse != null && networkBrowse.getPathNames().size() > 0) {
			items.add(new ParentEntry());
		}
		items.addAll(listener.getPrinterList());
		items.addAll(listener.getPrinters());
		printerAdapter.notifyDataSetChanged();
		rootView.findViewById(R.id.text_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPrinterItemClick(ListView l, View v, int position, long id) {
		Object item = items.get(position);
		if (item instanceof Printer2) {
			ActivityPrinter.selectedPrinter = (Printer2) item;
			ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);
			if (isWizard()) {
				// the wizard's own browser takes the driver picked on to its test print
				DriversBrowserFragment.newInstance(true, false, false).show(getFragmentManager(), "dialog");
			} else {
				openDriverSearch();
			}
		} else if (item instanceof DiscoverNotice) {
			networkBrowse.pushNode((DiscoverNotice) item);
		} else {
			networkBrowse.goBack();
		}
	}
}
