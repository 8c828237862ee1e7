/*
 * Builds the options screen for the connected printer and lets the user change values through
 * single-choice dialogs. refreshOptions fills three sections: a printer row that opens the printer
 * chooser, one row per option from the printer's parameter set for the current context type, the
 * document options passed in the arguments, and driver and protocol rows. Each tap writes the
 * chosen value to the printer or to the document option, raises static PrintPreviewActivity flags
 * so the preview reloads, and calls refreshOptions to rebuild every row. Row listeners hold
 * indices into printerOptions and documentOptions, so those lists are always cleared and refilled
 * together with the views. scanMode decides whether dialogs read and write printer options or scan
 * options.
 */
package com.torrofen.printhand.ui;

import com.torrofen.printservice.core.Printer;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.printerparameters.OptionValue;

import java.util.ArrayList;
import java.util.List;

public class OptionsFragment extends Fragment {
	
	/**
	 * Root view inflated in onCreateView; refreshOptions finds every section inside it, so it must
	 * not run before onCreateView.
	 */
	ViewGroup container;
	/**
	 * Reassigned on every onResume by casting the host, so the host must be a HostActivity;
	 * listeners and refreshOptions read it.
	 */
	HostActivity activity;
	
	/**
	 * The option behind each printer row, in row order; PrinterOptionClickListener looks its
	 * option up here by position.
	 */
	List<PrinterOption2> printerOptions = ListFactory.newList();
	/**
	 * The option behind each document row, in row order; also the source of the string saved to
	 * preferences.
	 */
	List<XOption> documentOptions = ListFactory.newList();
	/**
	 * Document options last read from the arguments; updatePaperOptions adds or removes the scale
	 * and margins entries here.
	 */
	List<XOption> options;
	
	/**
	 * False for print screens; newScanInstance in the subclass sets it to true, which routes
	 * dialog reads and writes to the scan-option calls.
	 */
	boolean scanMode = false;
	
	/**
	 * Readable name of the printer seen on the previous resume, used to detect a printer switch.
	 */
	private String lastPrinterName;
	
	/**
	 * A "wizard" type is stored as a null type plus the is_wizard flag, e.g. newInstance("wizard",
	 * ...) gives getType() == null and isWizard() == true, so the wizard screen hides both the
	 * document section and the printer row.
	 */
	public static OptionsFragment  newInstance(String type, ArrayList<XOption> options, ContextType contextType) {
		OptionsFragment fragment = new OptionsFragment();
		
		Bundle args = new Bundle();
		
		if ("wizard".equals(type)) {
			type = null;
			args.putBoolean("is_wizard", true);
		}
		
		args.putString("type", type);
		args.putParcelableArrayList("options", options);
		args.putSerializable("context_type", contextType);
		fragment.setArguments(args);
		fragment.scanMode = false;
		return fragment;
	}
	
	/**
	 * A null type marks the send screen, for which refreshOptions removes the document options
	 * caption.
	 */
	public String getType() {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		} else {
			return args.getString("type");
		}
	}
	
	public boolean isWizard() {
		Bundle args = getArguments();
		return (args != null && args.getBoolean("is_wizard"));
	}
	
	/**
	 * Falls back to DEFAULT when there are no arguments or the entry is missing, as in instances
	 * built by newScanInstance.
	 */
	public ContextType getContextType() {
		Bundle args = getArguments();
		if (args == null) {
			return ContextType.DEFAULT;
		} else {
			ContextType contextType = (ContextType) args.get("context_type");
			if (contextType == null) {
				contextType = ContextType.DEFAULT;
			}
			return contextType;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout params are set by hand: full width, height wrapping
		// the content.
		this.container = (ViewGroup) inflater.inflate(R.layout.fragment_options, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.container.setLayoutParams(params);
		return this.container;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		activity = (HostActivity) getActivity();
		Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
		if (printer != null) {
			String printerName = printer.getReadableName();
			// A changed name means the user switched printers; the first resume (name still null)
			// triggers nothing. Inside the preview its onResume is rerun at once, elsewhere
			// optionsChanged is raised for the preview to act on later.
			if (lastPrinterName != null && !lastPrinterName.equals(printerName)) {
				PrintPreviewActivity.reloadPending = true;

				if (activity instanceof PrintPreviewActivity) {
					activity.onResume();
				} else {
					PrintPreviewActivity.optionsChanged = true;
				}
			}
			lastPrinterName = printerName;
		}

		// Rows are rebuilt only while the host is not paused.
		if (activity != null && !activity.paused) {
			refreshOptions();
		}
	}
	
	/**
	 * If the printable area does not cover the whole page from (0,0) to (width,height), the page
	 * has unprintable edges and the scale and margins options are offered; otherwise both are
	 * removed. The contains check keeps the pair from being added twice. Does nothing until
	 * refreshOptions has set options; failures are logged.
	 */
	public void updatePaperOptions(Printer2 printer) {
		try {
			if (options != null) {
				if (!printer.getParameterGroup().getPrintArea().contains(0, 0, printer.getParameterGroup().getWidth(), printer.getParameterGroup().getHeight())) {
					if (!options.contains(PrintPreviewActivity.scaleOption)) {
						options.add(PrintPreviewActivity.scaleOption);
						options.add(PrintPreviewActivity.marginsOption);
					}
				} else {
					if (options.contains(PrintPreviewActivity.scaleOption)) {
						options.remove(PrintPreviewActivity.scaleOption);
						options.remove(PrintPreviewActivity.marginsOption);
					}
				}
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds every section from scratch; each widget is emptied at the same time as its backing
	 * list so row indices stay aligned with listener indices.
	 */
	public void refreshOptions() {
		try {
			// printer options
			ViewGroup printerOptionsWidget = (ViewGroup) container.findViewById(R.id.printer_options);
			printerOptionsWidget.removeAllViews();
			printerOptions.clear();

			// The cast requires the connected printer to be a Printer; a ClassCastException lands
			// in the catch below and leaves the screen half built.
			Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				if (!isWizard()) {
					OptionView view = new OptionView(activity, printer.getTitle(), printer.getOwnerName());
					view.setOnClickListener(new ApplyDefaultsClickListener());
					printerOptionsWidget.addView(view);
				}
				List<PrinterOption2> options = printer.getParameterSet(getContextType()).getOptions();
				if (options != null) {
					printerOptions.addAll(options);
				}
			} else {
				// With no printer the placeholder row still opens the printer chooser.
				OptionView view = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
				view.setOnClickListener(new ApplyDefaultsClickListener());
				printerOptionsWidget.addView(view);
			}

			for (int i = 0; i < printerOptions.size(); i++) {
				final PrinterOption2 printerOption = printerOptions.get(i);
				OptionView view = new OptionView(getActivity(), printerOption);
				// Each listener keeps the row's index i into printerOptions.
				view.setOnClickListener(new PrinterOptionClickListener(i));
				printerOptionsWidget.addView(view);
	        }
			
	        // A null type (send or wizard) removes the document caption instead of filling the
	        // document section.
	        boolean isSend = getType() == null;
	        ViewGroup documentOptionsWidget = (ViewGroup) container.findViewById(R.id.document_options);
	        if (isSend) {
	        	container.removeView(container.findViewById(R.id.document_options_caption));    	
	        	
	        } else {            	
				documentOptionsWidget.removeAllViews();
				documentOptions.clear();
	        	// Re-read from the arguments on every refresh.
	        	options = getArguments().getParcelableArrayList("options");
				// A missing or empty list shows the "no options" text instead of rows.
				if (options != null && options.size() > 0) {
		        	container.findViewById(R.id.text_no_options).setVisibility(View.GONE);
		        	documentOptions.addAll(options);
					for (int i = 0; i < documentOptions.size(); i++) {
					    XOption option = documentOptions.get(i);
						OptionView view = new OptionView(activity, option);
						view.setOnClickListener(new DocumentOptionClickListener(i));
						documentOptionsWidget.addView(view);
					}
		        } else {
		        	container.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
		        }
	        }			
	        
            // printer properties
            ViewGroup driverOptionsWidget = (ViewGroup) container.findViewById(R.id.driver_options);
            driverOptionsWidget.removeAllViews();
            View optionsView = container.findViewById(R.id.driver_options_caption); 
    		
            // Driver and protocol rows appear only for printers whose type is neither 2 nor 5, and
            // only on non-OEM builds.
            if (printer != null && printer.getType() != 2 && printer.getType() != 5 &&
					!VendorCheck.isOemBuild()) {
            	optionsView.setVisibility(View.VISIBLE);
                OptionView view = new OptionView(activity, getString(R.string.label_driver), printer.getReadableName());
				view.setOnClickListener(new DriverClickListener());
				driverOptionsWidget.addView(view);

        		OptionView connTypeView = new OptionView(activity, getString(R.string.printer_manual_setup_printer_protocol), printer.getTransportTypeName());
        		connTypeView.setOnClickListener(new ProtocolClickListener());
        		driverOptionsWidget.addView(connTypeView);
            } else {
            	optionsView.setVisibility(View.GONE);
            }

		} catch (Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the printer chooser and raises every preview flag, so after a choice the preview
	 * reloads, lays out again and reapplies defaults.
	 */
	protected class ApplyDefaultsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			activity.getMenuHelper().showPrinterChooser(null, false);
			PrintPreviewActivity.reloadPending = true;
			PrintPreviewActivity.optionsChanged = true;
			PrintPreviewActivity.flagD = true;
			PrintPreviewActivity.layoutPending = true;
			PrintPreviewActivity.defaultsPending = true;
		}
		
	}
	
	protected class PrinterOptionClickListener implements View.OnClickListener {

		private int index;
		
		public PrinterOptionClickListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			final PrinterOption2 printerOption = printerOptions.get(index);
			final Printer printer = (Printer) PrintHand.printServiceManager.getConnectedPrinter();
			
			if (printer == null) {
				return;
			}
			
			// The current value falls back to the scan-option lookup when the printer has no print
			// value for this option.
			final List<ParameterValue> values = printer.getOptionValues(printerOption);
			ParameterValue currentValue = printer.getOptionValue(printerOption);
			if (currentValue == null) {
				currentValue = printer.findScanOption(printerOption.getId());
			}

			PrinterChoiceAdapter adapter = new PrinterChoiceAdapter(activity, values, currentValue.getId());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.label_options_choose_value));
			// checkedItem -1 leaves the dialog without a preselected row; the adapter draws the
			// check mark by comparing IDs.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ParameterValue oldValue;
							if (!scanMode)
								oldValue = printer.getOptionValue(printerOption);
							else
								oldValue = printer.findScanOption(printerOption.getId());

							// Picking the value that is already set skips all writes and flags,
							// but the rows are still refreshed and the dialog dismissed.
							if (!oldValue.equals(values.get(which))) {
								printer.getOptionValue(printerOption);
								if (!scanMode)
									printer.setOptionValue(printerOption, values.get(which));
								else
									printer.setScanOption(printerOption.getId(), (OptionValue) values.get(which));

								// Options whose ID contains "paper" change the page geometry, so
								// the preview must reload and lay out again; outside the preview
								// updatePaperOptions recomputes the scale and margins entries.
								// Scan mode never takes this branch.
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
									// Inside the preview a non-paper change raises no flag here.
									if (!(activity instanceof PrintPreviewActivity)) {
										PrintPreviewActivity.optionsChanged = true;
									}
								}
							} 
					} catch (Exception e) {
						CrashReporter.logException(e);
						e.printStackTrace();
					}
					// Runs after a failure too, so the rows always reflect the printer's actual
					// state.
					refreshOptions();
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}
	
	protected class DocumentOptionClickListener implements View.OnClickListener {

		private int index;
		
		public DocumentOptionClickListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			final XOption option = documentOptions.get(index);
			final SparseArray<String> values = option.getValues();
			
			ValueListAdapter adapter = new ValueListAdapter(activity, values, option.getSelectedValue());
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.label_options_choose_value));
			dialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
	            	
					// which is the dialog position, passed straight to the option as its new
					// value.
					option.setValue(which);
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity().getApplicationContext() );
			            SharedPreferences.Editor editor = prefs.edit();
			
				// Saves every document option as one string under the type key: ID;value pairs
				// joined by ';' with no trailing separator, e.g. options a=1 and b=2 give
				// "a;1;b;2". Needs at least one option, which holds because rows exist only when
				// the list is non-empty.
				String savedOptions = "";
				for( int i = 0 ; i < documentOptions.size()-1; i++ ){
					savedOptions += ( documentOptions.get( i ).getId() + ";" + documentOptions.get(i).getValue()+";" );
				}
				savedOptions += ( documentOptions.get( documentOptions.size()-1 ).getId() + ";" + documentOptions.get( documentOptions.size()-1 ).getValue() );
						
					// commit writes synchronously, so the preferences are on disk before the
					// preview reloads.
					editor.putString( getType(), savedOptions );
					editor.commit();
					
						PrintPreviewActivity.reloadPending = true;
				            if (activity instanceof PrintPreviewActivity) {
				            	activity.onResume();
				            } else {
				            	PrintPreviewActivity.optionsChanged = true;
				            }
	        			} catch (Exception e) {
	        				CrashReporter.logException(e);
	        				e.printStackTrace();
	        			}
	        			refreshOptions();
	        			dialog.dismiss();
	        		}
	        	});
			dialog.show();
		}
		
	}
	
	/**
	 * Passes the printer and its current connection spec to ActivityPrinter before the driver
	 * browser opens. The last spec whose protocol name (display name) matches wins, and the spec
	 * is null if none matches.
	 */
	protected class DriverClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				ActivityPrinter.selectedPrinter = printer;
				ConnectionSpec selectedConnSpec = null;
				List<ConnectionSpec> connectionArray = printer.getTransports();
				String connType = printer.getTransportTypeName();
				for (ConnectionSpec connSpec : connectionArray) {
					if (connSpec.getDisplayName().equals(connType)) {
						selectedConnSpec = connSpec;
					}
				}
				ActivityPrinter.printerSettings = selectedConnSpec;
				openDriverBrowser();
			}	
		}
		
	}
	
	/**
	 * Lists the printer's transports with the current one checked by name; picking one reconnects
	 * through it.
	 */
	protected class ProtocolClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
			if (printer != null) {
				PrinterListAdapter adapter = new PrinterListAdapter(activity, printer.getTransports(), printer.getTransportTypeName());
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
					.setTitle(getResources().getString(R.string.label_options_choose_value));
				dialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes printer.getTransports(). The result callback may arrive
						// off the UI thread, so the refresh and the error display are posted to
						// the UI thread.
						printer.connectTransport(which, new ProgressListener() {
							
							@Override
							public void onFinished(final PrintResult printResult) {
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										refreshOptions();
										activity.showServiceError(printResult);
									}
								});								
							}
							
							@Override
							public void onProgress(int progress) {
								;
							}
							
							@Override
							public void onStart() {
								;
							}
						});
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
		
	}
	
	/**
	 * Tablets get the driver browser as a dialog fragment; other devices open it as a full
	 * activity.
	 */
	private void openDriverBrowser() {
		if (DeviceUtils.isTablet(activity)) {
			DriversBrowserFragment browser = DriversBrowserFragment.newInstance(false, false, true);
			browser.show(getFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent().setClass(activity, ActivityDriversBrowser.class);
			startActivity(intent);
		}			
	}
	 
	/**
	 * Shows document option values, checking the row whose text equals the selected value.
	 * SparseArray.get takes a key, not a position, so rows line up only when the keys run 0 to
	 * size-1.
	 */
	public class ValueListAdapter extends BaseAdapter {

		private Context context;
		private SparseArray<String> values;
		private String selectedValue;
		
		public ValueListAdapter(Context context, SparseArray<String> values, String selectedValue) {
			this.context = context;
			this.values = values;
			this.selectedValue = selectedValue;
		}
		
		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int index) {
			return values.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			String value = values.get(index);
			ParameterValueView v;
			// Views passed back for reuse are updated in place rather than rebuilt.
			if (view == null) {
				v = new ParameterValueView(context, value, value.equals(selectedValue));
			} else {
				v = (ParameterValueView) view;
				v.setName(value);
				v.setChecked(value.equals(selectedValue));
			}
			return v;
		}
		
	}

	/**
	 * Shows connection specs by name, checking the one whose name equals the current transport
	 * type name.
	 */
	public class PrinterListAdapter extends BaseAdapter {

		private Context context;
		private List<ConnectionSpec> connections;
		private String selectedName;
		
		public PrinterListAdapter(Context context, List<ConnectionSpec> connections, String selectedName) {
			this.context = context;
			this.connections = connections;
			this.selectedName = selectedName;
		}
		
		@Override
		public int getCount() {
			return connections.size();
		}

		@Override
		public Object getItem(int index) {
			return connections.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			String name = connections.get(index).getName();
			ParameterValueView v;
			if (view == null) {
				v = new ParameterValueView(context, name, name.equals(selectedName));
			} else {
				v = (ParameterValueView) view;
				v.setName(name);
				v.setChecked(name.equals(selectedName));
			}
			return v;
		}
		
	}
	
    /**
     * Shows printer option values by title, checking the row whose ID equals the current value's
     * ID.
     */
    public class PrinterChoiceAdapter extends BaseAdapter {

            private Context context;
            private List<ParameterValue> values;
            private String selectedValue;

            public PrinterChoiceAdapter(Context context, List<ParameterValue> values, String selectedValue) {
                    this.context = context;
                    this.values = values;
                    this.selectedValue = selectedValue;
            }

            @Override
            public int getCount() {
                    return values.size();
            }

            @Override
            public Object getItem(int index) {
                    return values.get(index);
            }

            @Override
            public long getItemId(int index) {
                    return index;
            }

            @Override
            public View getView(int index, View view, ViewGroup parent) {
                    ParameterValue value = values.get(index);
                    ParameterValueView v;
                    if (view == null) {
                            // New views are built from the whole value; reused ones get the title
                            // and check state set.
                            v = new ParameterValueView(context, value, value.getId().equals(selectedValue));
                    } else {
                            v = (ParameterValueView) view;
                            v.setName(value.getTitle());
                            v.setChecked(value.getId().equals(selectedValue));
                    }
                    return v;
            }

    }
}
