/*
 * Hosts a scan options fragment built from the "type" and "options" extras, titled scan options,
 * and syncs it with the connected printer on each resume. If defaults are pending, the printer's
 * resolution is set from the preview render size for the context type. In preview mode the paper
 * options are reloaded and the preview's pending flags are cleared before the list is refreshed.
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
import com.torrofen.printhand.ui.ScanOptionsFragment;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;

public class ActivityOptionsScan extends HostActivity {

	private OptionsFragment optionsFragment;
	private ContextType contextType;
	private boolean isPreview;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		helpPage = "options";

		menuDisabled = true;

		String type = getIntent().getStringExtra("type");
		contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		if (contextType == null) {
			// A missing context type falls back to DEFAULT. Here it is used only for the
			// resolution call.
			contextType = ContextType.DEFAULT;
		}
		isPreview = getIntent().getBooleanExtra("is_preview", false);
		optionsFragment = ScanOptionsFragment.newScanInstance(type, getIntent().getParcelableArrayListExtra("options"));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.options_holder, optionsFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		getMenuHelper().setupActionBar(getResources().getString(R.string.label_scan_options));
	}

	public void onResume() {
		super.onResume();
		if (optionsFragment != null) {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				try {
					if (PrintPreviewActivity.defaultsPending) {
						printer.setResolutionFor(ActivityPreviewFiles.renderWidth, ActivityPreviewFiles.renderHeight, contextType);
					}
					if (isPreview) {
						optionsFragment.updatePaperOptions(printer);
						// With defaultsPending cleared, later resumes skip the resolution step
						// until it is set again.
						PrintPreviewActivity.defaultsPending = false;
						PrintPreviewActivity.reloadPending = false;
						PrintPreviewActivity.layoutPending = false;
					}
					optionsFragment.refreshOptions();
				} catch (Exception e) {
					// Errors are logged and swallowed, and the activity stays open.
					CrashReporter.logException(e);
					e.printStackTrace();
				}
			}
		}
	}

}
