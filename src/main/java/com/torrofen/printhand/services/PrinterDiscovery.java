/*
 * Publishes printers found by PrinterManager to the Android print framework and supplies
 * capabilities for the connected printer. Discovery callbacks and sendPrinterList() post printer
 * lists to uiHandler, which turns printers it has not seen before into PrinterInfo entries.
 * printersById, keyed by an id derived from each printer's title, is shared by the handler, the
 * setup broadcast receiver and the tracking and validation callbacks. A printer gets capabilities
 * only when it equals the connected printer and that printer has option items. Otherwise state
 * tracking opens the setup activity, and a "printer_setup" broadcast later republishes the
 * connected printer with capabilities.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.printerparameters.PaperSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterDiscovery extends PrinterDiscoverySession {
	
	private PrintService service;
	private PrinterManager printerManager;
	
	/**
	 * Keyed by generatePrinterId(title), so two printers with the same title share one entry and
	 * the one stored later replaces the earlier.
	 */
	private HashMap<PrinterId, Printer2> printersById = new HashMap<PrinterId, Printer2>();
	
	private final BroadcastReceiver setupReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            if ("printer_setup".equals(intent.getAction())) {
            	Printer2 printer = printerManager.getConnectedPrinter();
            	if (printer != null) {
                	PrinterId id = service.generatePrinterId(printer.getTitle());
                	printersById.put(id, printer);
                	addPrinter(id, printer, true);
            	}
            }
		}
	};
	
	private PrinterCallback discoveryListener = new PrinterCallback() {
		
		@Override
		public void onPrintersUpdated(List<Printer2> printers) {
			Message.obtain(uiHandler, 0, printers).sendToTarget();
		}
		
		@Override
		public void onStart() {
			
		}

		@Override
		public void onFinished(PrintResult result) {
			
		}
	};
	
	/**
	 * Built with the no-argument constructor, so messages are handled on the Looper of the thread
	 * that constructs this session, not on the discovery callback's thread.
	 */
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			List<PrinterInfo> printerInfos = new ArrayList<PrinterInfo>();
			List<Printer2> printers = new ArrayList<Printer2>();
			printers.addAll((List<Printer2>) msg.obj);
			// A PrinterInfo is made only for ids not yet in printersById, but every printer is
			// stored. Because the put follows the check, a title that repeats within one list,
			// such as a recent printer that is also the connected one, is announced once.
			for (Printer2 printer : printers) {
				PrinterId id = service.generatePrinterId(printer.getTitle());
				if (!printersById.containsKey(id)) {
					String addon = null;
					if (
							(printer.getType() == 0) ||
							(printer.getType() == 9) ||
							(printer.getType() == 10) ||
							(printer.getType() == 5) ||
							(printer.getType() == 6) ||
							(printer.getType() == 7)) {
						addon = service.getString(R.string.prnt_wifi);							
					} else if (printer.getType() == 1) {
						addon = service.getString(R.string.prnt_bluetooth);
					} else if (printer.getType() == 4) {
						addon = service.getString(R.string.prnt_usb);
					}
					printerInfos.add(new PrinterInfo.Builder(id, printer.getTitle() + " (" + addon + ")", PrinterInfo.STATUS_IDLE).build());
				}
				printersById.put(id, printer);
			}
			addPrinters(printerInfos);
		}	
	};

	public PrinterDiscovery(PrintService service) {
		this.service = service;
		service.registerReceiver(setupReceiver, new IntentFilter("printer_setup"));
		printerManager = PrintHand.printServiceManager;
	}
	
	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver() throws IllegalArgumentException when the receiver is not
			// registered; that exception is logged and ignored.
			service.unregisterReceiver(setupReceiver);			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        // Known printers are posted first so they are announced without waiting for new results;
        // running searches are then stopped before the three discovery kinds restart with the same
        // listener.
        sendPrinterList();
		printerManager.stopDiscoverThreads();
		printerManager.stopBluetoothDiscover();
		printerManager.discoverPrinters(discoveryListener);
		printerManager.discoverBluetooth(discoveryListener);
		printerManager.discoverEthernet(discoveryListener);
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId id) {
		Printer2 printer = printersById.get(id);
		if (printer != null) {
			Printer2 connectedPrinter = printerManager.getConnectedPrinter();
			
			// Any of these conditions means no capabilities can be offered yet, so the printer is
			// published bare and the setup activity is launched for it.
			if (connectedPrinter == null ||
					!connectedPrinter.equals(printer) ||
					connectedPrinter.getOptionItems() == null ||
					connectedPrinter.getOptionItems().isEmpty()) {
				addPrinter(id, printer, false);
				launchSetup(id, printer);
				
			} else {
				addPrinter(id, connectedPrinter, true);
			}			
		}
	}

	@Override
	public void onStopPrinterDiscovery() {
        printerManager.stopDiscoverThreads();
        printerManager.stopBluetoothDiscover();
		
	}

	@Override
	public void onStopPrinterStateTracking(PrinterId id) {
		
	}

	@Override
	public void onValidatePrinters(List<PrinterId> priorityList) {
		Printer2 connectedPrinter = printerManager.getConnectedPrinter();
		
		for (PrinterId id : priorityList) {
			Printer2 printer = printersById.get(id);
			if (printer != null) {
				// Applies the same test as state tracking but never launches setup; it only
				// republishes each known id, with or without capabilities.
				if (printer.equals(connectedPrinter) &&
						connectedPrinter.getOptionItems() != null &&
						!connectedPrinter.getOptionItems().isEmpty()) {
					addPrinter(id, connectedPrinter, true);
				} else {
					addPrinter(id, printer, false);
				}	
			}
		}
	}
	
	private void launchSetup(PrinterId id, Printer2 printer) {
		ActivityPrinter.selectedPrinter = printer;
    	Intent intent = new Intent("com.torrofen.printhand.action.setup.printer.from.service");
    	// NEW_TASK is required because the activity starts from a service context. The printer
    	// reaches the activity through the static ActivityPrinter.selectedPrinter, set just
    	// before.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	service.startActivity(intent);
	}
	
	private void sendPrinterList() {
		List<Printer2> printers = printerManager.getRecentPrinters();
		Printer2 connectedPrinter = printerManager.getConnectedPrinter();
		if (connectedPrinter != null) {
			printers.add(connectedPrinter);
		}
		Message.obtain(uiHandler, 0, printers).sendToTarget();
	}
	
	private void addPrinter(PrinterId id, Printer2 printer, boolean attach) {
		String addon = null;
		// Types 0, 5, 6, 7, 9 and 10 get the prnt_wifi string, type 1 gets prnt_bluetooth and type
		// 4 gets prnt_usb. Any other type leaves addon null, which the concatenation renders as
		// the text null.
		if (
				(printer.getType() == 0) ||
				(printer.getType() == 9) ||
				(printer.getType() == 10) ||
                (printer.getType() == 5) ||
				(printer.getType() == 6) ||
                (printer.getType() == 7)) {
			addon = service.getString(R.string.prnt_wifi);							
		} else if (printer.getType() == 1) {
			addon = service.getString(R.string.prnt_bluetooth);
		} else if (printer.getType() == 4) {
			addon = service.getString(R.string.prnt_usb);
		}
		PrinterInfo.Builder builder = new PrinterInfo.Builder(id, printer.getTitle() + " (" + addon + ")", PrinterInfo.STATUS_IDLE);
		if (attach) {
			
			PrinterCapabilitiesInfo.Builder capabilities = new PrinterCapabilitiesInfo.Builder(id);
			
            // Only the first option whose id contains "paper" is used. Its values are cast to
            // PaperSize, and any with an empty id or title or a non-positive side are skipped.
            for (PrinterOption2 option : printer.getOptionItems()) {
                if (option.getId().contains("paper")){
                	ParameterValue selectedPaper = printer.getOptionValue(option);
                    List<ParameterValue> paperSizes = printer.getOptionValues(option);
					for (ParameterValue paperSize : paperSizes) {
						String mediaId = paperSize.getId();
						String label = paperSize.getTitle();
						int width = ((PaperSize) paperSize).width;
						int height = ((PaperSize) paperSize).height;
						if (mediaId != null && mediaId.length() > 0 && label != null && label.length() > 0 && width > 0 && height > 0) {
							boolean isDefault = mediaId.equals(selectedPaper.getId());
	                		// MediaSize takes thousandths of an inch, so each side is scaled by
	                		// 1000/72 with integer division: 612 gives 8500 and 595 gives 8263.
	                		capabilities.addMediaSize(new PrintAttributes.MediaSize(mediaId, label, width * 1000 / 72, height * 1000 / 72), isDefault);
	                	}
					}
                    break;
                }
            }
            
            // Resolution, color modes and margins are fixed: a single 300x300 default, color or
            // monochrome with color as the default, and no minimum margins.
            PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("default", "default", 300, 300);
            capabilities.addResolution(resolution, true);
            
            capabilities.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
            
            capabilities.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            
            builder.setCapabilities(capabilities.build());	
		}
		
		List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
		printers.add(builder.build());
		// addPrinters() also updates an entry already reported under the same id, which is how a
		// printer published bare later gains capabilities.
		addPrinters(printers);
	}
}
