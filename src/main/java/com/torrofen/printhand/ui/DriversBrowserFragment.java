/*
 * Lets the user pick a printer driver from a tree, either by opening folders level by level or by
 * typing words that filter the tree's leaves, and then starts driver setup for the chosen leaf.
 * onCreateView reads the launch flags, wires the list, the back key and the search box, and asks
 * the print service manager to load the tree. The driverListener passes load events to
 * loadHandler, which stores the root list and shows the top level. Picking a leaf calls
 * setupDriver with installCallback, whose events come back on installHandler to show progress or
 * errors, or to close the flow according to the wizard, driver-change and service flags. Both
 * adapters read rootItems, and the search adapter fills searchResults, which the fragment owns.
 */
package com.torrofen.printhand.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintEventHandler;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.widget.DriverRow;
import com.torrofen.printservice.DriverListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.log.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DriversBrowserFragment extends DialogFragment {

	View rootView;
    boolean isWizard;
    boolean isService;
    boolean isDriverChange;
    private ListView listView;
    private DriverTreeAdapter adapter;
    private DriverSearchAdapter searchAdapter;
    /**
     * Top-level nodes of the loaded tree; empty until loadHandler receives a non-null list, and
     * read by both adapters.
     */
    private List<TreeNode> rootItems;
    /**
     * Leaves matching the current query, rebuilt by DriverSearchAdapter.search and read by that
     * adapter's getCount, getItem and getView.
     */
    private List<TreeNode> searchResults;
    private HostActivity activity;
    
    /**
     * Built in onCreateView around installHandler and passed to both setupDriver calls, so every
     * setup event is delivered to installHandler.
     */
    private PrintEventHandler installCallback;
    
    private Handler installHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
            // Messages that arrive after the host is gone or finishing are dropped, so no dialog
            // is shown on a dying activity.
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
    		switch (msg.what) {
    		case 1 :
                activity.showProgress(activity.getResources().getString(R.string.label_processing));
    			break;
    		case 2 :
                activity.dismissDialogs();
    			break;
            case 14 :
                // In wizard or driver-change mode only this dialog closes and the host stays open.
                // A failing dismiss is logged so the remaining steps still run.
                if (isWizard || isDriverChange) {
                    activity.dismissDialogs();
                	try {
                        dismiss();
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                	if (isWizard) {
                		((ActivityWizard) activity).showStep("test_print");

                	} else {
                        activity.dismissDialogs();
						try {
							dismiss();
						} catch (Exception e) {
							CrashReporter.logException(e);
						}

						OptionsFragment optionsFragment = null;
						// Landscape uses the "_v" options holder.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							optionsFragment = (OptionsFragment) getFragmentManager().findFragmentById(R.id.fragment_options_holder_v);
						} else {
							optionsFragment = (OptionsFragment) getFragmentManager().findFragmentById(R.id.fragment_options_holder_h);
						}
						// If the holder for the current orientation has no fragment, the details
						// pane is used, but only when it holds an OptionsFragment.
						if (optionsFragment == null) {
							Fragment options = getFragmentManager().findFragmentById(R.id.details);
							if (options != null && options instanceof OptionsFragment) {
								optionsFragment = (OptionsFragment)options;
							}
						}
						if (optionsFragment != null) {
							optionsFragment.refreshOptions();
							HostActivity host = (HostActivity)optionsFragment.getActivity();
							// reloadPending is raised whatever the host is; a PrintPreviewActivity
							// host has its onResume called at once, and any other host gets
							// layoutPending raised as well.
							PrintPreviewActivity.reloadPending = true;
							if (host instanceof PrintPreviewActivity) {
								host.onResume();
							} else {
								PrintPreviewActivity.layoutPending = true;
							}
						}

						if (activity instanceof ActivityPreviewV2) {
							((ActivityPreviewV2) activity).refreshPreview();
						}


					}
                } else {
                	// In service mode a "printer_setup" broadcast is sent before the host
                	// finishes; otherwise the host finishes with result code 1.
                	if (isService) { 
                		Intent setupIntent = new Intent("printer_setup"); 
                		activity.sendBroadcast(setupIntent);
                        activity.dismissDialogs();

                		activity.finish();
                	} else {
                        activity.dismissDialogs();

                		activity.setResult(1);
                        activity.finish();
                	}
                }
                break;
            case 10 :
                activity.finish();
                activity.dismissDialogs();
                break;
            case 15 :
                activity.dismissDialogs();
                // A PrintResult payload goes to the service error display; any other payload falls
                // back to the "message" string in the message's data bundle.
                if (msg.obj instanceof PrintResult) {
                    activity.showServiceError((PrintResult)msg.obj);
        		} else {
        			activity.showErrorWithDetail(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
        		}
                break;
            case 12 :
                // Bundle.getInt returns 0 when "percent" is absent, so a message without it shows
                // 0%.
                int percent = msg.getData().getInt("percent");
                activity.showProgressPercent(percent);
                break;
            case 13 :
                activity.showProgress(activity.getResources().getString(R.string.label_processing));
                break;
            case 11 :
                // On confirm, setupDriver is run again with true as its fourth argument and the
                // same installCallback, so its events come back to this handler.
                new ConfirmDialog(activity,
                    getResources().getString(R.string.dialog_install_drivers_text),
                    R.string.button_install,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            activity.showProgress(activity.getResources().getString(R.string.label_processing));
                    		PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, true, installCallback);
                        }
                    }, R.string.button_cancel).setCancelable(false).show();
                // The confirm dialog is not cancelable, so it can only be left through its two
                // buttons.
                activity.dismissDialogs();
                break;
            }
    	}
    };
    
    /**
     * driverListener posts here so that rootItems and the tree adapter are changed on the thread
     * whose looper created this handler.
     */
    private Handler loadHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
    		switch (msg.what) {
    		case 1 :
                activity.showProgress(activity.getResources().getString(R.string.label_processing));
    			break;
    		case 2 :
                activity.dismissDialogs();
                // A null list keeps the previous rootItems; in both cases the folder stack is
                // cleared and the top level is shown.
                if (msg.obj != null) {
                	rootItems = (List<TreeNode>) msg.obj;
                }
                adapter.openFolder(null);
                break;
    		}
    	}
    };
    
    /**
     * Only turns the load callbacks from loadDriverTree into messages for loadHandler and does no
     * work itself.
     */
    private DriverListener driverListener = new DriverListener() {
    	
    	@Override
    	public void onStart() {
    		loadHandler.sendEmptyMessage(1);
    	}
    	
    	@Override
    	public void onTreeLoaded(List<TreeNode> list) {
    	    Message msg = new Message();
    	    msg.obj = list;
    	    msg.what = 2;
            loadHandler.sendMessage(msg);
    	}
    	
    };
	
    /**
     * The flags go into the arguments bundle, which survives fragment recreation, and onCreateView
     * reads them back.
     */
    public static DriversBrowserFragment newInstance(boolean isWizard, boolean isService, boolean isDriverChange) {
    	 DriversBrowserFragment fragment = new DriversBrowserFragment();

         Bundle args = new Bundle();
         args.putBoolean("is_wizard", isWizard);
         args.putBoolean("is_service", isService);
         args.putBoolean("is_driver_change", isDriverChange);
         fragment.setArguments(args);

         return fragment;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_drivers_browser, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		
		rootItems = new ArrayList<TreeNode>();
		// The host must be a HostActivity, or this cast throws a ClassCastException.
		activity = (HostActivity)getActivity();
		adapter = new DriverTreeAdapter();
		listView.setAdapter(adapter);
				
		isWizard = getArguments().getBoolean("is_wizard");
		isService = getArguments().getBoolean("is_service");
		isDriverChange = getArguments().getBoolean("is_driver_change");
		
		installCallback = new PrintEventHandler(installHandler);
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row index comes from the tag set in getView, and the item is read from
                // whichever adapter the list holds, so one listener serves both the tree and the
                // search results.
                int pos = (Integer) view.getTag();
                TreeNode item = (TreeNode) listView.getAdapter().getItem(pos);
                if (item.children != null) {
                    if (!"..".equals(item.name)) {
                        adapter.openFolder(item);
                    } else {
                    	// Going up opens the second-to-last stacked folder, which openFolder takes
                    	// as a pop. For example, a stack of [A, B] becomes [A], and a stack of [A]
                    	// opens null, which clears it back to the root.
                    	adapter.openFolder((adapter.folderStack.size() > 1) ? adapter.folderStack.get(adapter.folderStack.size() - 2) : null);
                    }
                } else if (item.owner != null) {
                	// A chosen leaf stores its owner as the shared print options before setup
                	// starts, with false as the fourth argument.
                	ActivityPrinter.printOptions = item.owner;
                	PrintHand.printServiceManager.setupDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.printOptions, ActivityPrinter.printerSettings, false, installCallback);
                }
            }
        });
        
        rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean result = false;
                // Back on key release goes up one level, like "..", and consumes the event only
                // inside a folder; at the top level the event is left for the dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) 
                		&& (keyEvent.getAction() ==  KeyEvent.ACTION_UP)
                		&& (adapter.folderStack.size() > 0)) {
                	adapter.openFolder((adapter.folderStack.size() > 1) ? adapter.folderStack.get(adapter.folderStack.size() - 2) : null);
                    result = true;
                }
                return result;
			}
        });
        
        searchResults = new Vector<TreeNode>();
        searchAdapter = new DriverSearchAdapter();
        EditText searchText = (EditText) rootView.findViewById(R.id.search_driver);
        searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty box restores the tree adapter at the level it was on, because searching
				// never touches folderStack or currentItems.
				if (s.length() == 0) {
		        	listView.setAdapter(adapter);
				} else {
					searchAdapter.search(s.toString());
					// The adapter is swapped only when another one is showing, so later keystrokes
					// just refresh the results.
					if (listView.getAdapter() !=  searchAdapter) {
						listView.setAdapter(searchAdapter);
					}
				}
			}
		});
		
        // The load starts last, after the adapter and listener it reports to are in place.
        PrintHand.printServiceManager.loadDriverTree(ActivityPrinter.printerSettings, driverListener);
        
        return rootView;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getActivity().getResources().getString(R.string.dialog_choose_printer_model));
        return dialog;
    }
	
	/**
	 * Shows one folder level at a time; folderStack holds the opened folders from the top down,
	 * with the current folder last.
	 */
	class DriverTreeAdapter implements ListAdapter {
		
		private List<DataSetObserver> observers = null;
		private Vector<TreeNode> folderStack = new Vector<TreeNode>();
		private Vector<TreeNode> currentItems = new Vector<TreeNode>();
		
		/**
		 * A null node clears the stack. A node equal to the second-to-last entry pops the last
		 * one, and any node other than the current one is pushed. For example, [A, B] plus C gives
		 * [A, B, C], while [A, B] plus A gives [A].
		 */
		public void openFolder (TreeNode node) {
			if (node != null) {
				if ((folderStack.size() > 1) && (folderStack.get(folderStack.size() - 2) == node)) {
	    			folderStack.remove(folderStack.size() - 1);
	    		} else if ((folderStack.size() == 0) || (node != folderStack.lastElement())) {
	    			folderStack.add(node);
	    		}
			} else {
				folderStack.clear();
			}
				
			currentItems.clear();
			// Inside a folder a ".." entry sits at position 0, ahead of the folder's children.
			if (node != null) {
				TreeNode parentFolder = new TreeNode("..", true, null);
				currentItems.add(parentFolder);
			}
			if (node == null) {
				currentItems.addAll(rootItems);
			} else {
				currentItems.addAll(node.children);
			}
	    	notifyObservers();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return currentItems.size();
		}

		@Override
		public Object getItem(int position) {
			return currentItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The shift is done in int arithmetic before the result is widened to long, so its
			// distance wraps modulo 32: position 0 shifts by 16 and position 16 by 0. hasStableIds
			// returns false, so the list does not rely on these ids.
			return currentItems.get(position).hashCode() << (16 + position);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TreeNode row = currentItems.get(position);
			DriverRow rowView;
			// A recycled row is relabelled instead of rebuilt, and its tag is reset to the new
			// position for the click listener.
			if(convertView == null){
				rowView = new DriverRow(activity, row.name, row.type);
			}else
			{
				rowView= (DriverRow)convertView;
				rowView.setName(row.name);
				rowView.setType(row.type);
			}
			rowView.setTag(position);
			return rowView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return currentItems.size() == 0;
		}

		/**
		 * The observer list is created on first registration, and an observer already present is
		 * not added again.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (observers == null) {
				observers = new ArrayList<DataSetObserver>();
			}
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observers != null) {
				observers.remove(observer);
			}
		}

	    /**
	     * Called after each openFolder so that registered observers, such as the ListView, redraw
	     * from currentItems.
	     */
	    public void notifyObservers() {
	    	if (observers != null) {
	    		int observerCount = observers.size();
	    	    for (int m = 0; m < observerCount; m++) {
	    	    	observers.get(m).onChanged();
	    	    }
	    	}
	    }
		
	}
	
	/**
	 * Shows a flat list of every leaf in the whole tree that matches the typed words, whatever
	 * folder is open.
	 */
	class DriverSearchAdapter implements ListAdapter {
		
		private List<DataSetObserver> observers = null;
		private String[] searchTerms;
		
		public void search (String query) {
			searchResults.clear();
			// The query is lowercased and split on single spaces, so "hp  laser" gives ["hp", "",
			// "laser"]. An empty term is contained in every name, so it filters nothing.
			searchTerms = query.toLowerCase().split(" ");
			// Results are rebuilt from scratch over the entire tree on each call.
			for (TreeNode node: rootItems) {
				collectMatches(node);
			}
	    	notifyObservers();
		}
		
		// Walks the driver tree and keeps every leaf whose name contains all search terms
		private void collectMatches (TreeNode node) {
			if (node.children == null) {
				boolean match = true;
				// Both the name and the terms are lowercased, so matching ignores case; the check
				// stops at the first term that is missing.
				String lowerCaseName = node.name.toLowerCase();
				for (String term: searchTerms) {
					if (!lowerCaseName.contains(term)) {
						match = false;
						break;
					}
				}
				if (match) {
					searchResults.add(node);
				}
			} else {
				for (TreeNode child: node.children) {
					collectMatches(child);
				}
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (observers == null) {
				observers = new ArrayList<DataSetObserver>();
			}
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observers != null) {
				observers.remove(observer);
			}
		}

		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Built the same way as the tree adapter's ids, with the same wrap of the shift
			// distance.
			return searchResults.get(position).hashCode() << (16 + position);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TreeNode row = searchResults.get(position);
			SpannableStringBuilder builder = new SpannableStringBuilder(row.name);
			String lowerCaseName = row.name.toLowerCase();
			// Bold every occurrence of each search term
			for (String term: searchTerms) {
				if (term.length() == 0) {
					continue;
				}
				// Indexes found in the lowercased name are applied to the original name. Each next
				// search starts one character on, so overlapping hits are also bolded: "aa" in
				// "aaa" bolds 0–2 and 1–3.
				int idx = lowerCaseName.indexOf(term);
				while (idx >= 0) {
					builder.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					idx = lowerCaseName.indexOf(term, idx + 1);
				}
			}
			DriverRow rowView;
			// A recycled row gets the styled name and the type anew, and its tag is reset for the
			// click listener.
			if(convertView == null){
				rowView = new DriverRow(activity, builder, row.type);
			}else
			{
				rowView= (DriverRow)convertView;
				rowView.setName(builder);
				rowView.setType(row.type);
			}
			rowView.setTag(position);
			return rowView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return searchResults.size() == 0;
		}
		
		/**
		 * Called at the end of each search so the list redraws from the new searchResults.
		 */
		public void notifyObservers() {
			if (observers != null) {
				int observerCount = observers.size();
				for (int m = 0; m < observerCount; m++) {
					observers.get(m).onChanged();
				}
			}
		}
	}
}
