/*
 * Builds the printer dashboard: one button per printer connection type that
 * PrinterTypeAvailability allows, each in its own holder view, plus a wizard button and an
 * optional PDF button. onActivityCreated works out whether a visible details pane exists, builds
 * the buttons and, on that layout, shows a restored or default type. showType either highlights
 * the chosen button and swaps a PrinterDetailsFragment into R.id.details, or on single-pane
 * layouts starts ActivityPrinterDetails for a result. A result code of 1 from the wizard or the
 * details activity finishes the host activity. curType survives recreation through the saved-state
 * bundle.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.PrinterTypeAvailability;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;

public class FragmentPrinterDashboard extends Fragment {
	
	/**
	 * Holds only the buttons routed through showType; the PDF button is never added, so it is
	 * never highlighted.
	 */
	ArrayList<DashboardButton> buttons;
	ViewGroup root;
	boolean hasDetails;
	String curType;
	/**
	 * In two-pane layouts its icon position follows the orientation, see populateButtons.
	 */
	Button wizardButton;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	root = (ViewGroup) inflater.inflate(R.layout.fragment_printer_dashboard, container);
    	// Makes the root fill its parent in both directions.
    	root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	
    	wizardButton = (Button)root.findViewById(R.id.button_wizard);
    	wizardButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(getActivity(), ActivityWizard.class);
        		// Request code 0; onActivityResult ignores the request code and looks only at the
        		// result code.
        		startActivityForResult(intent, 0);
        	}
        });    	
    	
    	return root;
    }
    
	/**
	 * Each addButton empties its holder first, so calling this again replaces the buttons.
	 * "recent" is added first, and onActivityCreated relies on that when it picks buttons.get(0).
	 */
	private void populateButtons() {
		
		buttons = ListFactory.newArrayList();
		
		// "recent" appears when a printer is connected or the recent list is non-empty; otherwise
		// its caption is hidden and no recent button exists.
		if (PrintHand.printServiceManager.getConnectedPrinter() != null || 
				PrintHand.printServiceManager.getRecentPrinters().size() > 0) {
	    	addButton("recent", R.id.print_btn_recent_holder, 
	    			R.drawable.icon_printer2, R.string.prnt_recent);
	    	root.findViewById(R.id.print_recent_caption).setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.print_recent_caption).setVisibility(View.GONE);
		}
    	if (PrinterTypeAvailability.isWifiPrintingAllowed()) {
    		addButton("wifi", R.id.print_btn_wifi_holder, 
        			R.drawable.icon_wifi, R.string.prnt_wifi);
    	}
		if (PrinterTypeAvailability.isScanPrintersAllowed()) {
			addButton("scanwifi", R.id.print_btn_scanwifi_holder, 
	    			R.drawable.icon_printer2_scan, R.string.scan_wifi);
		}
    	if (PrinterTypeAvailability.isBluetoothAllowed()) {
    		addButton("bluetooth", R.id.print_btn_bluetooth_holder, 
        			R.drawable.icon_bluetooth, R.string.prnt_bluetooth);
    	}
    	if (PrinterTypeAvailability.isWifiDirectAvailable()) {
    		addButton("wifidirect", R.id.print_btn_wifidirect_holder, 
        			R.drawable.icon_wifi, R.string.prnt_wifidirect);
    	}
    	if (PrinterTypeAvailability.isUsbAllowed()) {
    		addButton("usb", R.id.print_btn_usb_holder, 
        			R.drawable.icon_usb, R.string.prnt_usb);
    	}
    	if (PrinterTypeAvailability.isSmbAllowed()) {
    		addButton("smb", R.id.print_btn_smb_holder, 
        			R.drawable.icon_smb, R.string.prnt_smb);
    	}
    	// The PDF button has its own listener: it adds a PDF printer and finishes the activity
    	// instead of showing details.
    	if (PrinterTypeAvailability.isP2pSupported()) {
    		ViewGroup holder = (ViewGroup)root.findViewById(R.id.print_btn_print_pdf_holder);
			holder.removeAllViews();
	    	DashboardButton printPdfButton = new DashboardButton(getActivity(), 
	    			R.drawable.icon_pdf, getResources().getString(R.string.prnt_pdf), "printer_dashboard");
	    	printPdfButton.setTag("print_pdf");
	    	holder.addView(printPdfButton);
	    	printPdfButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrintHand.printServiceManager.addPdfPrinter();
					getActivity().finish();
				}
			});
    	}
    	if (PrinterTypeAvailability.isCloudPrintAllowed()) {
    		addButton("cloud", R.id.print_btn_cloud_holder, 
        			R.drawable.icon_cloud, R.string.prnt_cloud);
    	}
    	if (PrinterTypeAvailability.isBusinessAllowed()) {
    		addButton("business", R.id.print_btn_business_holder, 
        			R.drawable.icon_business, R.string.prnt_business);
    	}
    	
    	// The nearby caption is hidden when none of the six nearby types is allowed; the remote
    	// caption below when neither cloud nor business is allowed.
    	if (!PrinterTypeAvailability.isWifiPrintingAllowed() && 
		!PrinterTypeAvailability.isScanPrintersAllowed() &&
		!PrinterTypeAvailability.isBluetoothAllowed() &&
		!PrinterTypeAvailability.isWifiDirectAvailable() &&
		!PrinterTypeAvailability.isUsbAllowed() &&
    	!PrinterTypeAvailability.isSmbAllowed()) {
    		root.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
    	}
    	if (!PrinterTypeAvailability.isCloudPrintAllowed() &&
    	!PrinterTypeAvailability.isBusinessAllowed()) {
    		root.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
    	}
    	
    	// These checks can hide captions and the wizard even when the per-type flags above kept
    	// them visible.
    	if (!PrinterTypeAvailability.isNotRestricted()) {
    		root.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
    	}
    	if (!PrinterTypeAvailability.isNetworkPrintingAllowed()) {
    		root.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
    	}
    	if (!PrinterTypeAvailability.isDefaultPrinting()) {
    		root.findViewById(R.id.wizard_layout).setVisibility(View.GONE);
    	}
    	
    	// The tag set in addButton becomes the type handed to showType.
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showType((String)v.getTag());
			}
		};
		for (DashboardButton button : buttons) {
			button.setOnClickListener(clickListener);
		}

		// Landscape puts the wizard icon on the left with left-aligned text; portrait puts it on
		// top, centered. Single-pane layouts keep the layout's own styling.
		if (hasDetails) {
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandscape) {
				wizardButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wizard, 0, 0, 0);
				wizardButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				wizardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_wizard, 0, 0);
				wizardButton.setGravity(Gravity.CENTER);
			}
		}
		
	};

	/**
	 * Looks up the holder by id on each call, so every type has its own container rather than a
	 * shared one.
	 */
	private void addButton(String tag, int containerId, int drawableId, int titleId) {
		ViewGroup holder = (ViewGroup) root.findViewById(containerId);
		holder.removeAllViews();
		DashboardButton button = new DashboardButton(getActivity(), 
				drawableId, getResources().getString(titleId), "printer_dashboard");
		button.setTag(tag);
    	holder.addView(button);
    	buttons.add(button);
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only two-pane layouts rebuild the buttons here; single-pane keeps its views.
		if (hasDetails) {
			populateButtons();
			
			// Rebuilt buttons start unchecked, so the current selection is re-checked.
			if (curType != null && !"splash".equals(curType)) {
	    		DashboardButton button = (DashboardButton) root.findViewWithTag(curType);
	    		button.setChecked(true);
	    		for (DashboardButton btn : buttons) {
	    			if (button != btn) btn.setChecked(false);
	    		}
			}
			// A splash pane is recreated with no transition so the change is not animated.
			if ("splash".equals(curType)) {
				PrinterDetailsFragment details = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
				details = PrinterDetailsFragment.newInstance("splash", false);
	    		FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, details);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.commit();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View details = getActivity().findViewById(R.id.details);
		hasDetails = details != null && details.getVisibility() == View.VISIBLE;

		populateButtons();
		
		if (savedInstanceState != null) {
			curType = savedInstanceState.getString("curType");
		} 
		// Without a saved type, the first button is chosen when a printer is connected or recent,
		// else "splash". Example: a connected printer and no saved state give curType "recent".
		if (hasDetails) {
			if (curType == null) {
				if (PrintHand.printServiceManager.getConnectedPrinter() != null || 
					PrintHand.printServiceManager.getRecentPrinters().size() > 0) {
					curType = (String) buttons.get(0).getTag();
				} else {
					curType = "splash";
				}
			}
			// Also runs for a restored type, which re-applies highlighting and the pane.
			showType(curType);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curType", curType);
	}
	
	void showType(String type) {

		curType = type;

		if (hasDetails) {
			if (curType != null && !"splash".equals(curType)) {
	    		DashboardButton button = (DashboardButton) root.findViewWithTag(curType);
	    		// findViewWithTag returns null when no button carries this tag, e.g. a type whose
	    		// availability flag is now off; highlighting is then left alone.
	    		if (button != null) {
		    		button.setChecked(true);
		    		for (DashboardButton btn : buttons) {
		    			if (button != btn) btn.setChecked(false);
		    		}
	    		}
			}
			
			PrinterDetailsFragment details = (PrinterDetailsFragment) getFragmentManager().findFragmentById(R.id.details);
			// Replaces the pane when it is empty, or when both types are non-null and differ; e.g.
			// pane "wifi" and curType "usb" give a new fragment, while pane "usb" is kept.
			if (details == null || (details != null && curType != null && 
					details.getType() != null && !details.getType().equals(curType))) {
	    		details = PrinterDetailsFragment.newInstance(curType, false);
	    		FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityPrinterDetails.class);
			intent.putExtra("type", curType);
			// Started for a result so a result code of 1 can close this activity too.
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 finishes the activity; RESULT_OK (-1) and RESULT_CANCELED (0) leave
		// it open.
		if (resultCode == 1) {
			getActivity().finish();
		}
    }
	
}
