package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printservice.core.internal.SaneDriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers the scanner driver packs (SANE backends) to install before scanners can be searched.
 * The ticked ones go back to the target fragment's onActivityResult in the "backends_data" extra.
 */
public class ScanDriverDialog extends DialogFragment {

	public static class BackendItem implements Serializable {

		private final transient SaneDriver driver;
		private boolean selected;

		BackendItem(SaneDriver driver) {
			this.driver = driver;
		}

		public SaneDriver getDriver() {
			return driver;
		}

		public boolean isSelected() {
			return selected;
		}
	}

	public static class BackendsData implements Serializable {

		private final List<BackendItem> items = new ArrayList<BackendItem>();

		public List<BackendItem> getItems() {
			return items;
		}
	}

	public static ScanDriverDialog newInstance() {
		return new ScanDriverDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final BackendsData data = new BackendsData();
		try {
			for (SaneDriver driver : SaneDriver.loadAllLibraries(getActivity())) {
				data.items.add(new BackendItem(driver));
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		String[] names = new String[data.items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = data.items.get(i).driver.getLabel();
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.label_scan_drivers)
				.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean checked) {
						data.items.get(which).selected = checked;
					}
				})
				.setPositiveButton(R.string.button_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent result = new Intent();
						result.putExtra("backends_data", data);
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}
}
