/*
 * Builds the print options screen with three sections: the connected printer and its options, the
 * document options, and the driver and protocol rows. Each row opens a single-choice dialog or a
 * chooser when tapped. The host activity supplies the Controller in onStart, and refreshOptions
 * rebuilds every section from it on resume and after each change the user makes. Printer option
 * and protocol changes go to the connected printer from PrintHand.printServiceManager, while
 * document option changes go through the controller. Three adapters feed the dialogs and mark the
 * current value as checked.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.preview.v2.Controller;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ProgressListener;

import java.util.List;

/**
 * Needs onCreateView to have set rootView and onStart to have set controller before refreshOptions
 * can run; onResume follows onStart, so the lifecycle keeps that order.
 */
public class OptionsFragment2 extends Fragment {
	
	private ViewGroup rootView;
	
	/**
	 * Stays null until onStart, which is why onResume checks it before refreshing.
	 */
	private HostActivity hostActivity;
	/**
	 * Taken from whichever host activity is attached; only two host classes are handled.
	 */
	private Controller controller;
	
	public static OptionsFragment2 newInstance() {
		OptionsFragment2 fragment = new OptionsFragment2();
		
		// The fragment reads no arguments, so the bundle is empty.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the view itself.
		rootView = (ViewGroup)inflater.inflate(R.layout.fragment_options, container, false);
		// Fills the parent's width and wraps its content in height, replacing whatever params the
		// inflated root had.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(params);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Any host that is not a HostActivity fails this cast. Any HostActivity other than
		// ActivityPreviewV2 is cast to ActivityOptionsV2 in the else branch.
		hostActivity = (HostActivity) getActivity();
		if(hostActivity instanceof ActivityPreviewV2) {
			controller = ((ActivityPreviewV2) hostActivity).getController();
		} else {
			controller = ((ActivityOptionsV2) hostActivity).getController();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host can set optionsRefreshDisabled to keep the current rows when the fragment
		// resumes.
		if(hostActivity != null && !hostActivity.optionsRefreshDisabled) {
			refreshOptions();
		}
	}
	
	/**
	 * Discards and recreates every row on each call. Any exception is logged and swallowed, so a
	 * failure part way through leaves the sections built up to that point.
	 */
	public void refreshOptions() {
		try {
			
			// Display Printer
			ViewGroup printerOptions = (ViewGroup) rootView.findViewById(R.id.printer_options);
			// Clearing first keeps repeated refreshes from stacking duplicate rows.
			printerOptions.removeAllViews();
			// The printer row always comes first, showing either the name and details or a
			// no-printer label. Both variants open the printer chooser.
			if(controller.hasPrinter()) {
				OptionView printerView = new OptionView(hostActivity, controller.getPrinterName(), controller.getPrinterDetails());
				printerView.setOnClickListener(new NavigateListener());
				printerOptions.addView(printerView);
			} else {
				OptionView printerView = new OptionView(hostActivity, hostActivity.getResources().getString(R.string.label_no_printer), null);
				printerView.setOnClickListener(new NavigateListener());
				printerOptions.addView(printerView);
			}
			// One row per printer option follows the printer row, each showing the title of its
			// current value.
			for(PrinterOption2 opt : controller.getPrinterOptions()) {
				OptionView printerOptionView = new OptionView(getActivity(), opt.getName(), opt.getValue().getTitle());
				printerOptionView.setOnClickListener(new PrinterOptionClickListener(opt));
				printerOptions.addView(printerOptionView);
			}
			
			// Display Options
			ViewGroup options = (ViewGroup) rootView.findViewById(R.id.document_options);
			options.removeAllViews();
			List<Option> list = controller.getOptions();
			// A null list and an empty list are treated alike, and both show the no-options text.
			if(list != null && list.size() > 0) {
				rootView.findViewById(R.id.text_no_options).setVisibility(View.GONE);
				for(Option opt : list) {
					OptionView optionsView = new OptionView(hostActivity, opt.getName(), opt.getValueName());
					optionsView.setOnClickListener(new OptionClickListener(opt));
					options.addView(optionsView);
				}				
			} else {
				rootView.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
			}

			// Display Driver
			ViewGroup driverOptions = (ViewGroup) rootView.findViewById(R.id.driver_options);
			driverOptions.removeAllViews();
			View header = rootView.findViewById(R.id.driver_options_caption);
			// Without a driver only the caption is hidden; the rows were already removed above, so
			// the section ends up empty.
			if(!controller.hasDriver()) {
				header.setVisibility(View.GONE);
			} else {
				header.setVisibility(View.VISIBLE);
				
				OptionView chooseDriverView = new OptionView(hostActivity, getString(R.string.label_driver), controller.getDriverName());
				chooseDriverView.setOnClickListener(new DriverSelectListener());
				driverOptions.addView(chooseDriverView);
				
				OptionView chooseProtocolsView = new OptionView(hostActivity, getString(R.string.printer_manual_setup_printer_protocol), controller.getProtocolName());
				chooseProtocolsView.setOnClickListener(new ProtocolSelectListener());
				driverOptions.addView(chooseProtocolsView);
			}			
		} catch(Exception e) {
			CrashReporter.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the connected printer at click time rather than at refresh time, so a printer that
	 * has disconnected since then makes the tap do nothing.
	 */
	protected class PrinterOptionClickListener implements View.OnClickListener {
		
		private PrinterOption2 option;
        
        public PrinterOptionClickListener(PrinterOption2 option){
        	this.option = option;
        }

        @Override
        public void onClick(View v) {
        	final Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
        	if (printer != null) {
        		final List<ParameterValue> values = printer.getOptionValues(option);
        		ParameterValue currentValue = printer.getOptionValue(option);
        		
	            // The current value's id is captured once, so the checkmarks show the state at the
	            // moment the dialog opened.
	            PrinterOptionValueAdapter adapter = new PrinterOptionValueAdapter(hostActivity, values, currentValue.getId());
	            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
	            		.setTitle(getResources().getString(R.string.label_options_choose_value));
	            // Passing -1 preselects nothing; the adapter draws the checked state itself.
	            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	try {
	                    // The printer is written only when the chosen value differs from the
	                    // current one. Option ids containing "paper" also notify the controller
	                    // through onPaperChanged. Exceptions here are swallowed, and the refresh
	                    // and dismiss below still run.
	                    if (!printer.getOptionValue(option).equals(values.get(which))) {
	                    	printer.setOptionValue(option, values.get(which));
	                    	
	                    	if (option.getId().contains("paper")) {
	                    		controller.onPaperChanged();
	                    	}
	                    }
	                	} catch (Exception e) {
	                	}
	                	
	                    refreshOptions();
	                    dialog.dismiss();
	                }
	            });
	            builder.show();
        	}
        }
    }
	
	protected class OptionClickListener implements View.OnClickListener {
		
		private Option option;
        
        public OptionClickListener(Option option){
        	this.option = option;
        }

        @Override
        public void onClick(View v) {
            // The dialog's positions match indexes into option.getValues(), so "which" can be
            // passed straight to the controller.
            OptionValueAdapter adapter = new OptionValueAdapter(hostActivity, option);
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
            		.setTitle(getResources().getString(R.string.label_options_choose_value));
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The controller applies the choice by index, not by value.
                	controller.setOptionValue(option, which);
                    refreshOptions();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
	
	protected class NavigateListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sends the user to the printer chooser; this listener serves both the named and the
            // no-printer row.
            hostActivity.getMenuHelper().showPrinterChooser(null, false);
        }
    }
	
    protected class DriverSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Exits quietly when no printer is connected.
            Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
            if (printer == null) {
                return;
            }
            // The printer and its matching ConnectionSpec are placed in ActivityPrinter's static
            // fields before the driver chooser opens.
            ActivityPrinter.selectedPrinter = printer;
            
            ConnectionSpec settings = null;
            List<ConnectionSpec> protocols = printer.getTransports();
            String currentProtocol = printer.getTransportTypeName();
            // Matches by protocol name (the display name the printer keeps). If names repeat, the
            // last match wins; with no match, settings stays null.
            for (ConnectionSpec spec : protocols) {
                if (spec.getDisplayName().equals(currentProtocol)) {
                    settings = spec;
                }
            }
            ActivityPrinter.printerSettings = settings;
            
            // Settings may still be null here if no transport's display name matched.
            showDriverChooser();
        }
    }

    protected class ProtocolSelectListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	final Printer2 printer = PrintHand.printServiceManager.getConnectedPrinter();
        	if (printer != null) {
	            // The adapter checks the transport whose getName equals the printer's transport
	            // type name. DriverSelectListener matches on getDisplayName instead.
	            ProtocolChoiceAdapter adapter = new ProtocolChoiceAdapter(hostActivity, printer.getTransports(), printer.getTransportTypeName());
	
	            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity)
	            		.setTitle(getResources().getString(R.string.label_options_choose_value));
	            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// Connects by list index. The dialog is dismissed at once without waiting
	                	// for the connection attempt to finish.
	                	printer.connectTransport(which, new ProgressListener() {
	                		
							@Override
							public void onFinished(final PrintResult printResult) {
								// onFinished may run off the UI thread, so the view rebuild and
								// the error display are posted to it.
								hostActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
						            	refreshOptions();
						                // Called for every result, including successful ones; the
						                // host decides what to show.
						                hostActivity.showServiceError(printResult);
									}
								});
							}
							
							@Override
							public void onStart() {
							}
							
							@Override
							public void onProgress(int progress) {
							}
						});
	                    dialog.dismiss();
	                }
	            });
	            builder.show();				            
        	}
        }
    }
	
	private void showDriverChooser() {
		// Tablets get the driver browser as a dialog fragment tagged "dialog", and phones get a
		// separate activity.
		if (DeviceUtils.isTablet(hostActivity)) {
			DriversBrowserFragment.newInstance(false, false, true).show(getFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent().setClass(hostActivity, ActivityDriversBrowser.class);
			startActivity(intent);
		}		
	}
	
	/**
	 * Reads the values and the current value from the Option on every call rather than caching
	 * them, so it reflects the option's live state.
	 */
	public class OptionValueAdapter extends BaseAdapter {
        
        private Context context;
        private Option option;
        
        public OptionValueAdapter(Context context, Option option){
            this.context   = context;
            this.option    = option;
        }
        
        @Override
        public int getCount() {
            return option.getValues().size();
        }

        @Override
        public Object getItem(int position) {
            return option.getValues().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = option.getValueNameAt(position);
            // A row is checked when the value at its position equals the option's current value.
            boolean checked = option.getValueAt(position).equals(option.getValue());
            ParameterValueView view;
            // A recycled row is assumed to be a ParameterValueView made by this adapter. It is
            // renamed and rechecked, not rebuilt.
            if (convertView == null) {
                view = new ParameterValueView(context, name, checked);
            }
            else {
                view = (ParameterValueView) convertView;
                view.setName(name);
                view.setChecked(checked);
            }
            return view;
        }
    }
	
    public class ProtocolChoiceAdapter extends BaseAdapter {
        
        private Context context;
        private List<ConnectionSpec> protocols;
        /**
         * A snapshot of the selected transport name taken at construction, compared by equality
         * for each row.
         */
        private String selectedName;
        
        public ProtocolChoiceAdapter(Context context, List<ConnectionSpec> protocols, String selectedName){
            this.context   = context;
            this.protocols = protocols;
            this.selectedName = selectedName;
        }
        
        @Override
        public int getCount() {
            return protocols.size();
        }

        @Override
        public Object getItem(int position) {
            return protocols.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Display uses getName, the same field compared against selectedName.
            String name = protocols.get(position).getName();
            ParameterValueView view;
            if (convertView == null) {
                view = new ParameterValueView(context, name, name.equals(selectedName));
            }
            else {
                view = (ParameterValueView) convertView;
                view.setName(name);
                view.setChecked(name.equals(selectedName));
            }
            return view;
        }
    }
    
    public class PrinterOptionValueAdapter extends BaseAdapter {
        
        private Context context;
        private List<ParameterValue> values;
        /**
         * The id of the value that was current when the dialog opened. Rows are marked by id
         * equality, so two values sharing that id would both be checked.
         */
        private String selectedId;
        
        public PrinterOptionValueAdapter(Context context, List<ParameterValue> values, String selectedId){
            this.context   = context;
            this.values = values;
            this.selectedId = selectedId;
        }
        
        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ParameterValue value = values.get(position);
            ParameterValueView view;
            if (convertView == null) {
                // New rows are built from the ParameterValue itself, while recycled rows only
                // receive its title and checked state.
                view = new ParameterValueView(context, value, value.getId().equals(selectedId));
            }
            else {
                view = (ParameterValueView) convertView;
                view.setName(value.getTitle());
                view.setChecked(value.getId().equals(selectedId));
            }
            return view;
        }
    }
}
