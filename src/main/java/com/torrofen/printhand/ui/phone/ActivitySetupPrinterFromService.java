/*
 * Sets up the printer held in ActivityPrinter.selectedPrinter without a setup screen of its own.
 * onCreate asks the print service manager for driver options, then either asks the user through
 * driverHandler dialogs or calls setupDriver directly. Progress and results from setupDriver come
 * back through PrintEventHandler into messageHandler, which updates progress, shows errors, offers
 * driver installation, or broadcasts "printer_setup" and closes. Both paths share the static
 * ActivityPrinter fields selectedPrinter, printerSettings and printOptions, which must hold the
 * chosen printer, transport and driver before setupDriver runs.
 */
package com.torrofen.printhand.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ListListener;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.PrintResult;

import java.util.LinkedHashMap;
import java.util.List;

public class ActivitySetupPrinterFromService extends HostActivity {
	
	private PrintEventHandler printEventHandler;
	
	/**
	 * Receives the setup events that printEventHandler forwards, handled on the looper of the
	 * thread that created the activity so the branches can touch dialogs.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Events that arrive after finish() are dropped, so no dialog is shown on a closing
			// activity.
			if (isFinishing()) return;
			
			switch (msg.what) {
				case 10:
					dismissDialogs();
					break;

				case 13:
					showProgress(getString(R.string.label_processing));
					break;

				case 12:
					// The percent comes from the message's data bundle under "percent"; if it is
					// missing, getInt gives 0.
					int percent = msg.getData().getInt("percent");
					showProgressPercent(percent); 
					break;

				case 15:
					
					dismissDialogs();

					// The PrintResult travels in msg.obj, not in the data bundle.
					PrintResult printResult = (PrintResult) msg.obj;

					showServiceError(printResult);
					
					break;

				// printer set up: notify listeners and close
				case 14:
					
					// When no printer is connected, this event is ignored and the activity stays
					// open.
					if (PrintHand.printServiceManager.getConnectedPrinter() != null) {
						Intent intent = new Intent("printer_setup");
						sendBroadcast(intent);
						dismissDialogs();
						finish();
					}
					
					break;
					
				// drivers must be installed first
				case 11:
					new ConfirmDialog(ActivitySetupPrinterFromService.this, getString(R.string.dialog_install_drivers_text), R.string.button_install, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							showProgress(getString(R.string.label_processing));
							// This is the same call as in onCreate, but with the fourth argument
							// true, made after the user agreed to install drivers.
							PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, true, printEventHandler);
						}
					}, 0)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
							finish();
						}
					})
					.setCancelable(false)
					.show();
					dismissDialogs();
					
					break;
			}
		
		
		}
	};
	
	/**
	 * Receives the driver lookup outcome from onCreate's callback: 0 when the first driver reports
	 * ready, 1 when the first transport has no drivers.
	 */
	private Handler driverHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (isFinishing()) return;
			
			switch (msg.what) {
				// only a generic driver was found
				case 0:
				
					new ConfirmDialog(ActivitySetupPrinterFromService.this, getString(R.string.dialog_generic_driver_found_text), R.string.button_use_generic, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
							// Accepting starts setupDriver with false, and its events then reach
							// messageHandler.
							PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, printEventHandler);
						}
					}, 0)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
							finish();
						}
					})
					.setNeutralButton(getString(R.string.button_select_manually), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the driver browser while this activity stays open behind it.
							selectPrinterManually();
							dialog.cancel();
						}

					})
					.setCancelable(false)
					.show();
					
					dismissDialogs();
						
					break;
				// no driver was found
				case 1:
					new ConfirmDialog(ActivitySetupPrinterFromService.this, getString(R.string.dialog_driver_not_found_text), R.string.button_select_manually, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							selectPrinterManually();
							dialog.cancel();
						}
					}, 0)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
							finish();
						}
					})
					.setCancelable(false)
					.show();
					
					dismissDialogs();
					
					break;
			}
			
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		printEventHandler = new PrintEventHandler(messageHandler);
		// With no selected printer nothing is loaded, and the activity stays open with no content.
		if (ActivityPrinter.selectedPrinter != null) {
			
    		PrintHand.printServiceManager.loadDriverOptions(ActivityPrinter.selectedPrinter, new ListListener() {
				
				@Override
				public void onResults(LinkedHashMap<ConnectionSpec, List<DriverHandleInfo>> entriesMap) {
				
					List<ConnectionSpec> transports = ActivityPrinter.selectedPrinter.getTransports();
					// A printer without transports gets no message at all.
					if (transports != null && transports.size() > 0) {
						// The first transport becomes printerSettings and is also the key into
						// entriesMap, so that transport's driver list decides the path taken.
						ActivityPrinter.printerSettings = ActivityPrinter.selectedPrinter.getTransports().get(0);
						
						List<DriverHandleInfo> drivers = entriesMap.get(ActivityPrinter.printerSettings);
						if (drivers != null && drivers.size() > 0) {
							ActivityPrinter.printOptions = entriesMap.get(ActivityPrinter.printerSettings).get(0);
							// A ready driver goes through the confirm dialog via message 0, while
							// one that is not ready is passed to setupDriver at once with false.
							if (ActivityPrinter.printOptions.isReady()) {
								driverHandler.sendEmptyMessage(0);
							} else {
								PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, printEventHandler);
							}
						} else {
							driverHandler.sendEmptyMessage(1);
						}
					}
				}

				@Override
				public void onStart() {
					
				}
			});
		}
	}
	
	public void selectPrinterManually() {
		// Tablets show the driver browser as a dialog fragment; phones start
		// ActivityDriversBrowser with is_service set to true.
		if (DeviceUtils.isTablet(ActivitySetupPrinterFromService.this)) {
			DriversBrowserFragment.newInstance(false, true, false).show(getSupportFragmentManager(), "dialog");
		} else {
			Intent i = new Intent().setClass(ActivitySetupPrinterFromService.this, ActivityDriversBrowser.class);
        	i.putExtra("is_service", true);
        	startActivity(i);
		}
	}
	
}
