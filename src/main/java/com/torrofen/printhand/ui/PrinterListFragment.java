/*
 * Lists the printers found nearby over one connection kind (Wi-Fi, Wi-Fi scanners, Bluetooth,
 * Wi-Fi Direct or USB), starts and reruns searches, and connects the chosen item. onCreateView
 * picks the kind from getType(), takes the static search listener that ActivityPrinter keeps for
 * that kind, fills the list from it and starts or resumes a search. The listener is bound to this
 * fragment's handler, whose messages refresh the list, the scanning text and the empty view.
 * Tapping an item checks that the link is usable; connectPrinter then loads driver options and
 * stores the printer, transport and driver in ActivityPrinter's static fields. In scanner mode
 * without the SANE pack, onResume opens ScanDriverDialog and onActivityResult installs the chosen
 * backends before scanning.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.dialog.ManualPrinterSetupDialog;
import com.torrofen.printhand.ui.dialog.ScanDriverDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.internal.InternalDriver;
import com.torrofen.printservice.core.internal.SaneDriver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class PrinterListFragment extends PrinterDetailsFragment {
	
	/**
	 * Static, so it outlives this fragment: a new instance picks up the last search and its state.
	 * onCreateView sets it from an ActivityPrinter field, and startSearch replaces it only when it
	 * is null.
	 */
	private static ActivityPrinter.PrinterListener printerSearch;

	private enum ConnectionType { WIFI, BLUETOOTH, WIFIDIRECT, USB, SCANWIFI };
	private ConnectionType connectionType;

	/**
	 * Set in onCreateView when scanner mode cannot install the SANE pack; onResume resets it, so
	 * ScanDriverDialog opens once per failed setup.
	 */
	boolean pendingDriverScan = false;
	
	private Button manualSetupButton;
	private Button actionButton;
	private View emptyView;
	private View scanningView;
	private TextView scanningText;
	private View nearbyView;

	/**
	 * Runs search updates on the main thread: 0 replaces the rows with the list in msg.obj, 1
	 * clears them, 2 marks the end of a search, 3 shows the PrintResult in msg.obj as an error,
	 * 9999 only resizes. Every case but 9999 logs any exception instead of letting it reach the
	 * looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						// The rows are cleared before msg.obj is added, so each message 0 must
						// carry the whole current result, not only new printers.
						clearPrinters();
						if (connectionType == ConnectionType.SCANWIFI) {
							List<Printer2> wiFiScanners = new ArrayList<Printer2>();
							for (Printer2 item : (List<Printer2>) msg.obj) {
								// Scanner mode keeps only scanners; every item must be a
								// Printer, and a ClassCastException ends up in the catch
								// below.
								if (((Printer) item).hasSaneDevice()) {
									wiFiScanners.add(item);
								}
							}
							if (wiFiScanners.size() > 0) {
								printers.addAll(wiFiScanners);
							}
						} else {
							// Other modes show the listener's list unfiltered.
							printers.addAll((List<Printer2>) msg.obj);
						}
						printerAdapter.notifyDataSetChanged();
						// auto height calculation
						if (wizardMode) {
							// In wizard mode the list is sized to its rows; the resize is posted
							// 100 ms later so it runs after the adapter change above.
							postDelayed(new Runnable() {

								@Override
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) nearbyView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						updateScanningState();
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
					break;
				case 1:
					try {
						clearPrinters();
						printerAdapter.notifyDataSetChanged();
						// auto height calculation
						if (wizardMode) {
							postDelayed(new Runnable() {

								@Override
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) nearbyView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						updateScanningState();
						// Passing true keeps the empty text hidden while a new search starts from
						// an empty list.
						updateEmptyView(true);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
					break;
				case 2:
					try {
						updateScanningState();
						// auto height calculation
						if (wizardMode) {
							postDelayed(new Runnable() {

								@Override
								public void run() {
									DeviceUtils.setListViewHeightToContent((ListView) nearbyView.findViewById(android.R.id.list));
								}
							}, 100);
						}
						// At the end of a search the empty view may appear, and with no printers a
						// dialog is tried; showNoPrintersDialog itself skips it in wizard mode or
						// when the fragment is not resumed.
						updateEmptyView(false);
						if (printers.size() == 0) {
							showNoPrintersDialog();
						}
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
					break;
				case 3:
					try {
						activity.showServiceError((PrintResult) msg.obj);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
					break;
				case 9999:
					// auto height calculation
					if (wizardMode) {
						postDelayed(new Runnable() {

							@Override
							public void run() {
								DeviceUtils.setListViewHeightToContent((ListView) nearbyView.findViewById(android.R.id.list));
							}
						}, 100);
					}
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without a container nothing is inflated and no view field is set.
		if (container == null) {				
			return null;
		}		

		activity = (HostActivity) getActivity();
		nearbyView = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);
		
		listView = (ListView) nearbyView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		manualSetupButton = (Button) nearbyView.findViewById(R.id.button_manual_setup);
		wizardMode = isWizard();

		// Any value besides the four named strings, null included, falls through to USB.
		String connectionTypeName = getType();
		if ("wifi".equals(connectionTypeName)) {
			connectionType = ConnectionType.WIFI;
			// Manual setup is offered only for Wi-Fi and only outside both partner campaigns.
			if (!PrintHand.isSecondPartnerCampaign && !PrintHand.isPartnerCampaign) {
				manualSetupButton.setVisibility(View.VISIBLE);
			}
		} else if ("scanwifi".equals(connectionTypeName)) {
			connectionType = ConnectionType.SCANWIFI;
		} else if ("bluetooth".equals(connectionTypeName)) {
			connectionType = ConnectionType.BLUETOOTH;
		} else if ("wifidirect".equals(connectionTypeName)) {
			connectionType = ConnectionType.WIFIDIRECT;
		} else {
			connectionType = ConnectionType.USB;
		}

		// Wizard mode uses the bottom reload button as is; otherwise the top scan button gets a
		// label for the connection kind.
		if (wizardMode) {
			actionButton = (Button) nearbyView.findViewById(R.id.button_reload);
			nearbyView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			nearbyView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			actionButton = (Button) nearbyView.findViewById(R.id.button_scan);

			String actionLabel = "";
			switch (connectionType) {
			case WIFI:
				actionLabel = getResources().getString(R.string.label_scan_wifi);
				break;
			case BLUETOOTH:
				actionLabel = getResources().getString(R.string.label_scan_bluetooth);
				break;
			case WIFIDIRECT:
				actionLabel = getResources().getString(R.string.label_scan_wifidirect);
				break;
			case USB:
				actionLabel = getResources().getString(R.string.label_scan_usb);
				break;
			case SCANWIFI:
				actionLabel = getResources().getString(R.string.label_scan_wifi_scanners);
				break;
			}
			actionButton.setText(actionLabel);
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A button press passes showWarnings true, so a finished search is rerun after the
				// requirement checks.
				searchPrinters(true);
			}
		});
		
		manualSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ManualPrinterSetupDialog dialog = new ManualPrinterSetupDialog();
				dialog.show(getFragmentManager(), "DialogFragmentPrinterManualSetup");
			}
		});

		// Wi-Fi and scanner modes share one listener, so scanner mode can reuse a Wi-Fi search and
		// filter it for SANE devices.
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			printerSearch = ActivityPrinter.printersListener;
			break;
		case BLUETOOTH:
			printerSearch = ActivityPrinter.addPrinterListener;
			break;
		case WIFIDIRECT:
			printerSearch = ActivityPrinter.discoveryListener;
			break;
		case USB:
			printerSearch = ActivityPrinter.driverListener;
			break;
		}

		scanningView = nearbyView.findViewById(R.id.scanning);
		scanningText = (TextView) nearbyView.findViewById(R.id.scanning_text);

		emptyView = nearbyView.findViewById(R.id.text_empty);

		// The SANE pack is installed on every view creation for every kind; its result is read
		// only in scanner mode.
		boolean saneCheckResult;
		try {
			SaneDriver saneDriver = SaneDriver.loadBasicLibrary(PrintHand.getContext());
			saneCheckResult = PrintHand.printServiceManager.installPack(saneDriver, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
			saneCheckResult = false;
		}

		// printHandler and printCallback are inherited; the callback carries driver setup events
		// from connectPrinter to that handler.
		printCallback = new PrintEventHandler(printHandler);
		
		// Only on a fresh creation are the list, adapter and first search set up here.
		if (savedInstanceState == null) {
			printers = ListFactory.createList();
			if (printerSearch != null) {
				// Same SANE filter as message 0: three cached printers of which one has a SANE
				// device leave one row.
				if (connectionType == ConnectionType.SCANWIFI) {
					List<Printer2> wiFiScanners = new ArrayList<Printer2>();
					for (Printer2 item : printerSearch.getPrinters()) {
						if (((Printer) item).hasSaneDevice()) {
							wiFiScanners.add(item);
						}
					}
					if (wiFiScanners.size() > 0) {
						printers.addAll(wiFiScanners);
					}
				} else {
					printers.addAll(printerSearch.getPrinters());
				}
			}
			printerAdapter = new PrinterListAdapter(activity, printers);
			listView.setAdapter(printerAdapter);
			
			// Without the SANE pack the scan button is disabled and the search waits for the
			// drivers that onResume asks for.
			if (connectionType == ConnectionType.SCANWIFI) {
				try {
					if (saneCheckResult) {
						pendingDriverScan = false;
						// With wizardMode false a search is started only when none exists; a
						// running or finished one is reused without a rescan.
						searchPrinters(wizardMode);
					} else {
						pendingDriverScan = true;
						actionButton.setEnabled(false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				searchPrinters(wizardMode);
			}
			
			if (wizardMode) {
				// auto height calculation
				handler.sendEmptyMessage(9999);
			}
		}
		
		return nearbyView;
	}
	
	/**
	 * Returns true when the link for this kind is usable, otherwise shows a dialog and returns
	 * false; USB has no case and always passes. The Ethernet dialog paths start a forced search on
	 * their own, so a false return never means no search is coming.
	 */
	private boolean checkRequirements(boolean showWarnings, final boolean prompt) {
		
		boolean result = true;
		
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			if (!ActivityUtil.isWifiConnected(activity) && !ActivityUtil.isLocalNetworkAvailable(activity)) {
				if (showWarnings && ActivityUtil.isEthernetConnected(activity)) {
					if (VendorCheck.ignoresEthernetWarning()) {
						// A forced start skips these checks, so it does not loop back here.
						startSearch(prompt, true);
					} else {
						new ConfirmDialog(activity, getResources().getString(R.string.label_ethernet_enabled_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntentHelper.openWifiSettings(activity, 0);
							}
						}, R.string.button_cancel)
						.withDontShow(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_scan_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new ConfirmDialog.DontShowCallback() {
						@Override
						public void onDontShow() {
							startSearch(prompt, true);
						}
						})
						.setCancelable(false)
						.setNeutralButton(R.string.button_scan_anyway, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startSearch(prompt, true);
								dialog.cancel();
							}

						}).show();
					}
					// The break skips the plain Wi-Fi-required dialog below.
					result = false;
					break;
				}
				new ConfirmDialog(activity, getResources().getString(R.string.label_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IntentHelper.openWifiSettings(activity, 0);
					}
				}, R.string.button_cancel).show();
				result = false;
			}
			break;
		case BLUETOOTH:
			if (!ActivityUtil.isBluetoothEnabled(activity)) {
				// For this campaign id the dialog only closes and has no link to Bluetooth
				// settings.
				if (PrintHand.getCampaignId().equals("enginasion")) {
					new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, 0).show();
				} else {
					new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));
						}
					}, R.string.button_cancel).show();
				}
				result = false;
			}
			break;
		case WIFIDIRECT:
			if (!ActivityUtil.isWifiDirectEnabled(activity)) {
				new ConfirmDialog(activity, getResources().getString(R.string.label_wifidirect_required), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS), getResources().getString(R.string.error_open_wifi_settings)));
					}
				}, R.string.button_cancel).show();
				result = false;
			}
			break;
		}
		
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Another fragment may have taken the static listener since; its handler stays.
		if (printerSearch != null && printerSearch.handler == handler) {
			// A plain Handler has an empty handleMessage, so later results are dropped instead of
			// reaching this fragment's views.
			printerSearch.setHandler(new Handler());
		}
		// Drops queued messages and pending resize runnables.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		updateEmptyView(false);
		
		// The dialog targets this fragment with request code 1, which onActivityResult handles.
		if (pendingDriverScan) {
			clearPrinters();
			pendingDriverScan = false;
			ScanDriverDialog dialog = ScanDriverDialog.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog.setTargetFragment(this, 1);
			ft.add(dialog, "scanDriverDialog");
			ft.commit();
		}
	}

	private void updateScanningState() {

		// getResources needs an attached fragment, so nothing is drawn before attach or after
		// detach.
		if (printerSearch == null || !isAdded()) {
			return;
		}

		int size = 0;

		if (printers != null) {
			size = printers.size();
		}

		switch (printerSearch.state) {
		case 0:
			// Formats the row count into the label, so four rows show 4; the scan button and
			// indicator are left as they are.
			scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
			break;

		case 1: // scanning
			try {
				actionButton.setEnabled(false);
				scanningView.setVisibility(View.VISIBLE);
				scanningText.setText(String.format(getResources().getString(R.string.label_scanning), size));
			} catch (Exception ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			}
			break;

		case 2: // scan finished
			try {
				actionButton.setEnabled(true);
				scanningView.setVisibility(View.GONE);
				scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), size));
			} catch (Exception ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			}
			break;
		}
	}

	private void searchPrinters(boolean showWarnings) {
		startSearch(showWarnings, false);
	}
	
	/**
	 * Per kind: with no listener, one bound to handler is created and discovery starts, after
	 * checks unless forced; while one is scanning, only its handler is swapped so results reach
	 * this instance; after it has finished, discovery reruns only when showWarnings is true and it
	 * is forced or the checks pass.
	 */
	private void startSearch(boolean showWarnings, boolean force) {
		
		switch (connectionType) {
			case WIFI:
			case SCANWIFI:
				if (printerSearch == null) {
					// checkRequirements always gets showWarnings true here; this call's
					// showWarnings becomes the prompt that forced starts from its dialogs reuse.
					if (force || checkRequirements(true, showWarnings)) {
						printerSearch = ActivityPrinter.getPrinterListener(handler);
						PrintHand.printServiceManager.discoverPrinters(printerSearch);
					}
				} else {
					if (printerSearch.state == 1) { // already scanning
						printerSearch.setHandler(handler);
					} else { // rescan if possible 
						// A button press (true, false) checks and rescans; a forced start with
						// true rescans directly; with showWarnings false the old results stay.
						if ((force && showWarnings) || (showWarnings && checkRequirements(true, showWarnings))) {
							printerSearch.setHandler(handler);
							PrintHand.printServiceManager.discoverPrinters(printerSearch);
						}
					}
				}
				break;
			case BLUETOOTH:
				if (printerSearch == null) {
					if (force || checkRequirements(true, showWarnings)) {
						printerSearch = ActivityPrinter.getPrinterTaskListener(handler);
						PrintHand.printServiceManager.discoverBluetooth(printerSearch);
					}
				} else {
					if (printerSearch.state == 1) { // already scanning
						printerSearch.setHandler(handler);
					} else { // rescan if possible 
						if ((force && showWarnings) || (showWarnings && checkRequirements(true, showWarnings))) {
							printerSearch.setHandler(handler);
							PrintHand.printServiceManager.discoverBluetooth(printerSearch);
						}
					}					
				}
				break;
			case WIFIDIRECT:
				if (printerSearch == null) {
					if (force || checkRequirements(true, showWarnings)) {
						printerSearch = ActivityPrinter.getDiscoveryListener(handler);
						PrintHand.printServiceManager.discoverWifiDirect(printerSearch);
					}
				} else {
					if (printerSearch.state == 1) { // already scanning
						printerSearch.setHandler(handler);
					} else { // rescan if possible 
						if ((force && showWarnings) || (showWarnings && checkRequirements(true, showWarnings))) {
							printerSearch.setHandler(handler);
							PrintHand.printServiceManager.discoverWifiDirect(printerSearch);
						}
					}					
				}
				break;
			case USB:
				// USB runs no requirement check before discovery.
				if (printerSearch == null) {
					printerSearch = ActivityPrinter.getDriverListener(handler);
					PrintHand.printServiceManager.discoverUsb(printerSearch);
				} else {
					if (printerSearch.state == 1) { // already scanning
						printerSearch.setHandler(handler);
					} else { // rescan if possible 
						if (showWarnings) {
							printerSearch.setHandler(handler);
							PrintHand.printServiceManager.discoverUsb(printerSearch);
						}
					}					
				}
				break;
		}
	}
		
	private void showNoPrintersDialog() {
		
		int message = 0;
		
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			message = (R.string.dialog_no_wifi_printers_text);
			break;
		case BLUETOOTH:
			message = (R.string.dialog_no_bt_printers_text);
			break;
		case WIFIDIRECT:
			message = (R.string.dialog_no_bt_printers_text);
			break;
		case USB:
			message = (R.string.dialog_no_usb_printers_text);
			break;
		}
		
		// Only outside wizard mode and while resumed, so a search that ends in the background
		// shows nothing.
		if (!wizardMode && isResumed()) {
			// The kind-specific text takes the app name as its format argument.
			new ConfirmDialog(activity, getResources().getString(R.string.label_no_printers_found) + "\n\n" + getResources().getString(message, getResources().getString(R.string.app_name)), R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}, 0).show();
		}
	}
	
	/**
	 * searching true counts the list as non-empty. The empty text shows only when there are no
	 * rows, no search is running and the scanning indicator is hidden; the list hides whenever it
	 * is empty, so with zero rows and the indicator visible both are hidden.
	 */
	private void updateEmptyView(boolean searching) {

		if (activity == null || activity.isFinishing() || printers == null) {
			return;
		}
		
		boolean isEmpty = (!searching && printers.size() == 0);
		
		if (isEmpty && scanningView.getVisibility() == View.GONE) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		
		if (isEmpty) {
			nearbyView.findViewById(android.R.id.list).setVisibility(View.GONE);
		} else {
			nearbyView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Stores the printer in a static field before the async load so the callback reads it there.
	 * Only the first transport and its first driver are used: a ready driver sends uiHandler 0, no
	 * driver sends 1, no transport sends nothing, and otherwise setupDriver runs with
	 * printCallback and a menu rebuild is flagged.
	 */
	private void connectPrinter(Printer2 printer) {
		
		ActivityPrinter.selectedPrinter = printer;

		PrintHand.printServiceManager.loadDriverOptions(ActivityPrinter.selectedPrinter, new ListListener() {

			@Override
			public void onStart() {
				printCallback.onStart();
			}

			@Override
			public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> driverOptions) {
				List<ConnectionSpec> transports = ActivityPrinter.selectedPrinter.getTransports();
				if (transports != null && transports.size() > 0) {
					// Driver options are keyed by transport; with transports [A, B] only A's list
					// is looked at.
					ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);

					List<DriverHandleInfo> options = driverOptions.get(ActivityPrinter.printerSettings);
					if (options != null && options.size() > 0) {
						ActivityPrinter.printOptions = driverOptions.get(ActivityPrinter.printerSettings).get(0);
						if (ActivityPrinter.printOptions.isReady()) {
							uiHandler.sendEmptyMessage(0);
						} else {
							PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, printCallback);
							PrintHand.menuRebuildPending = true;
						}
					} else {
						uiHandler.sendEmptyMessage(1);
					}
				}
			}

		});

	}

	/**
	 * Uses the same link checks as checkRequirements, but the Ethernet prompt here is always tried
	 * and its buttons connect instead of scanning. USB and unknown types connect at once.
	 */
	@Override
	public void onPrinterItemClick(ListView l, View v, int position, long id) {
		
		String connectionTypeName = getType();
		if ("wifi".equals(connectionTypeName) || "scanwifi".equals(connectionTypeName)) {
			if (!ActivityUtil.isWifiConnected(getActivity()) && !ActivityUtil.isLocalNetworkAvailable(getActivity())) {
				if (ActivityUtil.isEthernetConnected(activity)) {
					if (VendorCheck.ignoresEthernetWarning()) {
						connectPrinter(printers.get(position));
					} else {
						final Printer2 clickedPrinter = printers.get(position);
						new ConfirmDialog(activity, getResources().getString(R.string.label_ethernet_enabled_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								IntentHelper.openWifiSettings(activity, 0);
							}
						}, R.string.button_cancel)
						.withDontShow(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_connect_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new ConfirmDialog.DontShowCallback() {
						@Override
						public void onDontShow() {
							// The printer is taken when the item is clicked, so later list
							// updates do not change it.
							connectPrinter(clickedPrinter);
						}
						})
						.setCancelable(false)
						.setNeutralButton(R.string.button_connect_anyway, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								connectPrinter(clickedPrinter);
								dialog.cancel();
							}

						}).show();
					}
				} else {
					new ConfirmDialog(activity, getResources().getString(R.string.label_wifi_required), R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							IntentHelper.openWifiSettings(activity, 0);
						}
					}, R.string.button_cancel).show();
				}
			} else {
				connectPrinter(printers.get(position));
			}
		} else if ("bluetooth".equals(connectionTypeName)) {
			if (!ActivityUtil.isBluetoothEnabled(activity)) {
				if (PrintHand.getCampaignId().equals("enginasion")) {
					new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, 0).show();
				} else {
					new ConfirmDialog(activity, getResources().getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));
						}
					}, R.string.button_cancel).show();
				}
			} else {
				connectPrinter(printers.get(position));
			}
		} else if ("wifidirect".equals(connectionTypeName)) {
			if (!ActivityUtil.isWifiDirectEnabled(activity)) {
				new ConfirmDialog(activity, getResources().getString(R.string.label_wifidirect_required), R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS), getResources().getString(R.string.error_open_wifi_settings)));
					}
				}, R.string.button_cancel).show();
			} else {
				connectPrinter(printers.get(position));
			}
		} else {
			connectPrinter(printers.get(position));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 comes from the ScanDriverDialog that onResume opens.
		if (requestCode == 1) {
			final ScanDriverDialog.BackendsData backendsData = (ScanDriverDialog.BackendsData) data.getSerializableExtra("backends_data");
			if (backendsData != null) {
				
				// Selected backends are installed off the main thread, then the SANE library is
				// loaded and scanning starts only when both steps succeed.
				new AsyncTask<Void, ProgressUpdate, PrintResult>() {
					
					@Override
					protected void onPreExecute() {
						activity.showProcessing();
					}
					
					@Override
					protected PrintResult doInBackground(Void... params) {
						
						PrintResult result = PrintResult.OK;
						
						Iterator<ScanDriverDialog.BackendItem> iterator = backendsData.getItems().iterator();
						
						if (iterator != null) {
							
							while (iterator.hasNext()) {
								final ScanDriverDialog.BackendItem backend = iterator.next();
								
								if (backend.isSelected()) {
									
									// A silent install is tried first; only when it returns false
									// is the package installed with progress shown.
									if (!PrintHand.printServiceManager.installPackSilently((InternalDriver) backend.getDriver())) {							
										if (!PrintHand.printServiceManager.installPackage(backend.getDriver(), true, new ProgressListener() {
											@Override
											public void onStart() {
												// onStart sends the driver name with 0, which opens
												// a titled progress dialog; onProgress sends a null
												// message, so only the percent is updated.
												publishProgress(new ProgressUpdate(PrinterListFragment.this, 0, backend.getDriver().getName()));
											}
											@Override
											public void onProgress(int progress) {
												publishProgress(new ProgressUpdate(PrinterListFragment.this, progress, null));
											}
											@Override
											public void onFinished(PrintResult result) {
												
											}
										})) {
											// The break leaves the loop, so backends after the
											// first failure are not installed.
											result = PrintResult.SETUP_ERROR;
											break;
										}
									}
									
								}
								
							}
							
						}
						
						return result;
						
					}
					
					@Override
					protected void onProgressUpdate(ProgressUpdate... progress) {
						if (progress[0].message != null) {
							activity.dismissDialogs();
							activity.showProgress(activity.getResources().getString(R.string.label_processing) + " " + progress[0].message);
						} else {
							activity.showProgressPercent(progress[0].progress);
						}
					}
					
					@Override
					protected void onPostExecute(PrintResult result) {
						
						activity.dismissDialogs();
						
						boolean saneLoaded = false;
						try {
							// An UnsatisfiedLinkError is caught and reported, leaving saneLoaded
							// false so the error text is shown.
							saneLoaded = PrintHand.printServiceManager.initSaneLibrary();
						} catch (UnsatisfiedLinkError e) {
							e.printStackTrace();
							PrinterManager.reportErrorWithMessage(e, "lib name = " + PrintHand.printServiceManager.getLibraryName());
						}
						
						if (result == PrintResult.OK && saneLoaded) {
							// Re-enables the scan button that onCreateView disabled when the SANE
							// pack was missing.
							actionButton.setEnabled(true);
							searchPrinters(wizardMode);
						} else {
							activity.showErrorText(activity.getString(R.string.error_library_pack_installation));
						}
					}
					
				}.execute();
				
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
