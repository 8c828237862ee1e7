/*
 * Hosts the options fragment for printer options, when there is no "type" extra, or for print
 * options, and syncs it with the connected printer on every resume. If defaults are pending, the
 * printer takes the preview render size as its resolution. In preview mode the paper options are
 * reloaded from the printer and the preview's three pending flags are cleared before the list is
 * refreshed.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;

public class ActivityOptions extends HostActivity {

	private OptionsFragment optionsFragment;
	private ContextType contextType;
	private boolean isPreview;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		helpPage = "options";

		menuDisabled = true;

		String type = getIntent().getStringExtra("type");
		// A missing "type" only changes the title here, to printer options.
		boolean isPrinter = (type == null);
		contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		if (contextType == null) {
			// A missing context type falls back to DEFAULT for the fragment and for the resolution
			// call.
			contextType = ContextType.DEFAULT;
		}
		isPreview = getIntent().getBooleanExtra("is_preview", false);
		optionsFragment = OptionsFragment.newInstance(type, getIntent().getParcelableArrayListExtra("options"), contextType);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.options_holder, optionsFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		getMenuHelper().setupActionBar(isPrinter ? getResources().getString(R.string.label_printer_options) : getResources().getString(R.string.label_print_options));
	}

	public void onResume() {
		super.onResume();
		if (optionsFragment != null) {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			// With no connected printer, nothing is refreshed.
			if (printer != null) {
				try {
					if (PrintPreviewActivity.defaultsPending) {
						printer.setResolutionFor(ActivityPreviewFiles.renderWidth, ActivityPreviewFiles.renderHeight, contextType);
					}
					if (isPreview) {
						optionsFragment.updatePaperOptions(printer);
						PrintPreviewActivity.defaultsPending = false;
						PrintPreviewActivity.reloadPending = false;
						PrintPreviewActivity.layoutPending = false;
					}
					optionsFragment.refreshOptions();
				} catch (Exception e) {
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
	}

}
