/*
 * Hosts the printer setup screen and a set of shared, lazily created listeners that turn print
 * service callbacks into Handler messages. On creation it titles the action bar according to the
 * partner campaign flags. On a first creation whose intent asks for it, it starts the setup wizard
 * for a result, and a result code of 1 closes this screen. Each getter creates its listener once
 * and returns the same instance afterwards, so a later handler argument is ignored and setHandler
 * must be used to redirect messages. Message codes are 1 start, 0 printer list, 2 success, 3
 * failure with the result, 4 discovery notices and 5 cancel.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.util.ActionBarHelper;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.DiscoverNotice;
import com.torrofen.printservice.DiscoveryCallback2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printhand.util.ListFactory;

import java.util.List;

public class ActivityPrinter extends HostActivity {
	
	/**
	 * Static, so values set here outlast any single activity instance and are shared by every
	 * caller.
	 */
	public static ConnectionSpec printerSettings;
	public static Printer2 selectedPrinter;
	public static DriverHandleInfo printOptions;
	
	public static PrinterListener printersListener;
	public static PrinterListener addPrinterListener;
	public static PrinterListener discoveryListener;
	public static PrinterListener driverListener;
	public static PrinterListListener printerListListener;

	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_printer);
		
		useHomeButton = false;
		helpPage = "printer_manager";
		
		ActionBarHelper actionBarHelper = getMenuHelper();
		String title;
		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
			title = getResources().getString(R.string.label_add_printers);
		} else {
			title = getResources().getString(R.string.label_setup_printer);
		}
		actionBarHelper.setupActionBar(title);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		getMenuHelper().refreshActionBar();
		
		// Only on a first creation, so a recreated activity does not launch the wizard again.
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("start_wizard", false) == true) {
				Intent dataIntent = new Intent();
				dataIntent.setClass(this, ActivityWizard.class);
				startActivityForResult(dataIntent, 0);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from any request closes this screen, including the wizard's result.
		if (resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
		
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * state follows the last callback: 1 after onStart, 0 after a printer update, 2 after
	 * onFinished.
	 */
	public static class PrinterListener implements PrinterCallback {
		
		public int state;
		protected Handler handler;
		private List<Printer2> printers = ListFactory.create();
		
		public PrinterListener(Handler handler) {
			this.handler = handler;
		}

		public List<Printer2> getPrinters() {
			return printers;
		}			
		
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void onStart() {
			state = 1;
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onPrintersUpdated(List<Printer2> updatedPrinters) {
			// The list reference is replaced rather than copied, and the same list is sent as the
			// message object.
			printers = updatedPrinters;
			state = 0;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = updatedPrinters;
			handler.sendMessage(msg);
		}

		@Override
		public void onFinished(PrintResult result) {
			state = 2;
			// Only PrintResult.OK gives message 2; any other result, including null, is sent as
			// message 3 with the result attached.
			if (result == PrintResult.OK) {
				handler.sendEmptyMessage(2);
			} else {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	public static class PrinterListListener extends PrinterListener implements DiscoveryCallback2 {
		
		private List<DiscoverNotice> printerList = ListFactory.create();

		public PrinterListListener(Handler handler) {
			super(handler);
		}

		public List<DiscoverNotice> getPrinterList() {
			return printerList;
		}	
		
		/**
		 * Counts the non-null notices whose status is 2; an empty list gives 0.
		 */
		public int countReadyPrinters() {
			int count = 0;
			int size = printerList.size();
			DiscoverNotice notice;
			for (int i = 0; i < size; i++) {
				notice = printerList.get(i);
				if (notice != null && notice.getStatus() == 2) count++;
			}
			return count;
		}

		@Override
		public void onCancel() {
			handler.sendEmptyMessage(5);
		}

		@Override
		public void onNotices(List<DiscoverNotice> results) {
			printerList = results;
			Message msg = new Message();
			msg.what = 4;
			msg.obj = printerList;
			handler.sendMessage(msg);
		}
	}
	
	public static PrinterListener getPrinterListener(Handler handler) {
		if (printersListener == null) {
			printersListener = new PrinterListener(handler);
		}
		
		return printersListener;
	}
	
	public static PrinterListener getPrinterTaskListener(Handler handler) {
		if (addPrinterListener == null) {
			addPrinterListener = new PrinterListener(handler);
		}
		
		return addPrinterListener;
	}
	
	public static PrinterListener getDiscoveryListener(Handler handler) {
		if (discoveryListener == null) {
			discoveryListener = new PrinterListener(handler);
		}
		
		return discoveryListener;
	}
	
	public static PrinterListener getDriverListener(Handler handler) {
		if (driverListener == null) {
			driverListener = new PrinterListener(handler);
		}
		
		return driverListener;
	}
	
	public static PrinterListListener getPrinterListListener(Handler handler) {
		if (printerListListener == null) {
			printerListListener = new PrinterListListener(handler);
		}
		
		return printerListListener;
	}
	
}
