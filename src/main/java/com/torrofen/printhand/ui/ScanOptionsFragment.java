/*
 * Scanner variant of the options screen that reuses the parent's layout, adapters and dialog flow.
 * Its refresh shows only the "mode" and "resolution" scan options in the device section, puts
 * "depth" and a scan-path row in the driver section, and hides the document section.
 * newScanInstance sets scanMode, so dialogs read and write through the scan-option calls. Row
 * listeners hold the option itself rather than an index into printerOptions.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printservice.core.Printer;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.scan.SaneListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanOptionsFragment extends OptionsFragment {

    /**
     * Set when a depth option is found. It is reset to null on each refresh, so only the current
     * device's depth row appears.
     */
    SaneListener depthOption = null;
    /**
     * Same wizard handling as newInstance but no context type is stored, so getContextType returns
     * DEFAULT.
     */
    public static ScanOptionsFragment  newScanInstance(String type, ArrayList<XOption> options) {
		ScanOptionsFragment fragment = new ScanOptionsFragment();

        Bundle args = new Bundle();

        if ("wizard".equals(type)) {
            type = null;
            args.putBoolean("is_wizard", true);
        }

        args.putString("type", type);
        args.putParcelableArrayList("options", options);
        fragment.setArguments(args);
        fragment.scanMode = true;
        return fragment;
	}
	
	@Override
	public void refreshOptions() {
		try {
            ((TextView)container.findViewById(R.id.label_fo_device_options)).setText(R.string.label_scanner_options);
            ((ViewGroup)container.findViewById(R.id.document_options_caption)).setVisibility(View.GONE);
			// printer options
			ViewGroup printerOptionsWidget = (ViewGroup) container.findViewById(R.id.printer_options);
			printerOptionsWidget.removeAllViews();
			printerOptions.clear();
			depthOption = null;

			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				if (!isWizard()) {
					// Unlike the parent, this printer row has no click listener.
					printerOptionsWidget.addView(new OptionView(activity, printer.getTitle(), printer.getOwnerName()));
				}
                // The current printer must be a Printer for this cast.
                List<SaneListener> scanOptions =  ((Printer) printer).getScanOptionList();
                // Only these IDs become rows in the device section; every other scan option except
                // depth is left out.
                String[] names = {"mode", "resolution"};
                Set<String> shownIds = new HashSet<String>(Arrays.asList(names));
				if (scanOptions != null) {
					for (SaneListener option : scanOptions) {
                        if (shownIds.contains(option.getId())) {
                            printerOptions.add(option);
                        } else if (option.getId().equals("depth")) {
                            depthOption = option;
                        }
                    }

				} else {
					Log.d("FragmentOptionsScanSane", "scan opts null");
				}
			} else {
				Log.d("FragmentOptionsScanSane", "printer null");
				OptionView view = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
				view.setOnClickListener(new ApplyDefaultsClickListener());
				printerOptionsWidget.addView(view);
			}

			for (int i = 0; i < printerOptions.size(); i++) {
				final PrinterOption2 printerOption = printerOptions.get(i);
				OptionView view = new OptionView(getActivity(), printerOption);
				// The listener holds the option object, so it does not depend on row order.
				view.setOnClickListener(new ScanOptionClickListener(printerOption));
				printerOptionsWidget.addView(view);
			}

            ViewGroup driverOptionsWidget = (ViewGroup) container.findViewById(R.id.driver_options);
            driverOptionsWidget.removeAllViews();
            if (depthOption != null) {
                OptionView view = new OptionView(getActivity(), depthOption);
                view.setOnClickListener(new ScanOptionClickListener(depthOption));
                driverOptionsWidget.addView(view);
            }
            // Cleared because this screen has no document rows; the scan-path option is not stored
            // in this list.
            documentOptions.clear();
            // One entry under key 0 holding the current scan path; setValue(0) makes it the shown
            // value.
            SparseArray<String> paths = new SparseArray<String>();
            paths.put(0, PrintHand.getScanPath());
            XOption scanPathOption = new XOption("scan_path", activity.getResources().getString(R.string.label_scan_path), paths);
            scanPathOption.setValue(0);
            OptionView view = new OptionView(activity, scanPathOption);
            // Opens the folder chooser; the row rereads PrintHand.getScanPath() each time
            // refreshOptions runs, so a new path appears after the next refresh.
            view.setOnClickListener(new ScanPathClickListener(scanPathOption));
            driverOptionsWidget.addView(view);
            ((TextView)container.findViewById(R.id.label_document_options)).setVisibility(View.INVISIBLE);
            TextView advancedLabel = (TextView) container.findViewById(R.id.label_advanced_options);

            ViewGroup documentsOptionsWidget = (ViewGroup) container.findViewById(R.id.document_options);
            // INVISIBLE keeps the section's space in the layout, unlike GONE.
            documentsOptionsWidget.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
            Log.d("FragmentOptionsScanSane", "InitUI exception");
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}

    protected class ScanPathClickListener implements View.OnClickListener {

        private XOption option;

        public ScanPathClickListener(XOption option) {
            this.option = option;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, FileDialogActivity.class);
            startActivity(intent);
        }

    }

	/**
	 * Same dialog flow as the parent's printer option listener, but bound to one option object.
	 * With scanMode true, writes go through setScanOption, so the chosen value must be an
	 * OptionValue; failures are logged.
	 */
	protected class ScanOptionClickListener implements View.OnClickListener {

        private com.torrofen.printservice.PrinterOption2 printerOption;

        public ScanOptionClickListener(com.torrofen.printservice.PrinterOption2 printerOption) {
            this.printerOption = printerOption;
		}
		
		@Override
		public void onClick(View v) {
			final Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();

			if (printer == null) {
				return;
			}


            final List<ParameterValue> values = printer.getOptionValues(printerOption);
			ParameterValue currentValue = printer.getOptionValue(printerOption);
			if (currentValue == null) {
				currentValue = printer.findScanOption(printerOption.getId());
			}

            PrinterChoiceAdapter adapter = new PrinterChoiceAdapter(activity, values, currentValue.getId());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.label_options_choose_value));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ParameterValue oldValue;
							if (!scanMode)
								oldValue = printer.getOptionValue(printerOption);
							else
								oldValue = printer.findScanOption(printerOption.getId());

							// Choosing the current value writes nothing.
							if (!oldValue.equals(values.get(which))) {
								if (!scanMode)
									printer.setOptionValue(printerOption, values.get(which));
								else
									printer.setScanOption(printerOption.getId(), (OptionValue) values.get(which));

								if (!scanMode && printerOption.getId().contains("paper")) {
									PrintPreviewActivity.reloadPending = true;
									PrintPreviewActivity.layoutPending = true;

									if (activity instanceof PrintPreviewActivity) {
										activity.onResume();
									} else {
										updatePaperOptions(printer);
										PrintPreviewActivity.optionsChanged = true;		
									}
								} else {
									if (!(activity instanceof PrintPreviewActivity)) {
										PrintPreviewActivity.optionsChanged = true;
									}
								}
							}
					} catch (Exception e) {
						Log.d("FragmentOptionsScanSane", "set scan option exception");
						CrashReporter.logException(e);
					}
					// Runs even after a failure, so the rows match the scanner's actual settings.
					refreshOptions();
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}
		
	
	
}
