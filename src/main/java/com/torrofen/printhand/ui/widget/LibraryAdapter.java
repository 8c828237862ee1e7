/*
 * Supplies library entries to a list view and installs or removes each library's files. getView
 * ties each row's manage button to an isInstalled check made at click time, which starts an
 * InstallTask or uninstalls. The task calls installLibrary, uninstallLibrary and
 * showNoInternetDialog back from its background thread. Installed state is read from the
 * per-library cache and files directories, and for extra fonts from a version file plus the
 * "lib_extra_fonts" preference. Specs are "|"-separated, may start with "SANE|<driver>|", and
 * their first remaining part names the directories.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.VendorCheck;
import com.torrofen.printhandutils.IntentHelper;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.internal.SaneDriver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class LibraryAdapter extends BaseAdapter {
  
    /**
     * Package-private because InstallTask uses the activity for network checks, dialogs and
     * UI-thread posting.
     */
    HostActivity activity;
    private List<LibraryInfo> items;

	public LibraryAdapter(HostActivity activity, List<LibraryInfo> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids match libraries only while items is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LibraryItemView view;
    	final LibraryInfo info = items.get(position);
    	final String libraryId = info.getLibraryId();
    	// A freshly created row gets its installed state in the constructor; a recycled row is
    	// rebound in the else branch.
    	if (convertView == null) {
    		 final LibraryItemView itemView = new LibraryItemView(activity, info, isInstalled(libraryId));
    		 view = itemView;
    		 
    		 itemView.setOnManageButtonClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					// Checking again at click time means a state change since binding still
    					// chooses correctly between install and uninstall.
    					if (!isInstalled(libraryId)) {
    					 new InstallTask(LibraryAdapter.this, info).execute(itemView, libraryId, info, false);
    					}
    					else uninstallLibrary(itemView, libraryId);
    				}
    			});
    	} else {
    		// A recycled view carries the previous row's text, state and listener, so every one of
    		// them is reset for this position.
    		view = (LibraryItemView) convertView;
    		view.setName(info.getTitle());
    		view.setSize(info.getSizeMb(), info.isSizeInMb());
    		view.setInstalled(isInstalled(libraryId));    		
    		final LibraryItemView itemView = view;
    		
    		view.setOnManageButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isInstalled(libraryId)) {
					  new InstallTask(LibraryAdapter.this, info).execute(itemView, libraryId, info, false);
					}
					else uninstallLibrary(itemView, libraryId);
				}
			});
    	}
    	   	
		return view;
	}
	
	// Drops the leading "SANE|<driver>|" part of a library spec.
	private static String stripSanePrefix(String spec) {
		// The search starts at index 5 to skip "SANE|"; for "SANE|abc|lib_x|v|f.so" the pipe is at
		// index 8, leaving "lib_x|v|f.so".
		return spec.substring(spec.indexOf("|", 5) + 1);
	}

	/**
	 * The spec must be at least five characters long. If the third part is non-empty, it names a
	 * marker file in the cache directory, whose existence decides. Otherwise the files directory
	 * has to be a non-empty directory. For example, "lib_x|v|f.so" tests f.so in lib_x's cache
	 * directory. "lib_x|v|" yields two parts, because trailing empty strings are dropped by split,
	 * and so uses the files directory.
	 */
	private boolean isInstalled(String spec) {
		boolean installed = false;  
		if (spec.substring(0, 5).equals("SANE|")) spec = stripSanePrefix(spec);
		String parts[] = spec.split("\\|");
		if (parts[0].equals("lib_extra_fonts")) installed = isExtraFontsReady();
		else {
			File cacheDir = PrintHand.getCacheDir(parts[0]);
			if (parts.length > 2 && parts[2].length() > 0) {
				installed = new File(cacheDir, parts[2]).exists();
			} else {
				File filesDir = PrintHand.getFilesDir(parts[0]);
				// listFiles can return null if the directory cannot be listed, hence the null
				// check before the length.
				if (filesDir.exists() && filesDir.isDirectory() && filesDir.listFiles() != null && (filesDir.listFiles().length > 0)) installed = true;
			}
		}		
		return installed;
	}

	
	/**
	 * A stored preference of "1.0.1" answers at once. Otherwise the fonts directory must have
	 * files and its .ver file must start with the token "1.0.1". A missing .ver is created with
	 * that value, so existing fonts without one count as ready. A match is then saved to the
	 * preference.
	 */
	private boolean isExtraFontsReady(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean ready = false;
		if ("1.0.1".equals(preferences.getString("lib_extra_fonts", ""))) {		
			ready = true;
		} else {
		File fontsDir = PrintHand.getFilesDir("lib_extra_fonts");
		if (fontsDir.exists() && fontsDir.listFiles().length != 0) {
			String installedVer = null;
			File ver = new File(fontsDir, ".ver");
			try {
				if (ver.exists()) {
					Scanner scanner = new Scanner(ver);
					// Only the first whitespace-separated token counts; an empty file gives "" and
					// therefore not ready.
					installedVer = scanner.hasNext() ? scanner.next() : "";
					scanner.close();
				} else {
					installedVer = "1.0.1";
					PrintWriter writer = new PrintWriter(ver);
					writer.print("1.0.1");
					writer.flush();
					writer.close();
				}
			} catch (IOException e) {
				// a failed write keeps the default version, a failed read clears it
				if (installedVer == null) installedVer = "";
				e.printStackTrace();
			}
			if (!installedVer.equals("1.0.1")) {
				ready = false;
			} else {
				// commit saves synchronously; uninstallLibrary removes this key so the quick
				// answer above ends with the files.
				preferences.edit().putString("lib_extra_fonts", installedVer).commit();
				ready = true;
		
			}				
		} else {
			ready = false;
		}		
	}	
		
		return ready;		
	}
	
	/**
	 * A SANE spec first has its driver removed from the driver configuration, then both
	 * directories named by the first part are deleted. The row is left marked installed only where
	 * a delete fails. If both directories exist, the files directory's result is the one that
	 * stays on the row.
	 */
	final void uninstallLibrary(LibraryItemView itemView, String spec) {		

		if (spec.substring(0, 5).equals("SANE|")) {
			// The driver name runs from index 5 to the next pipe, e.g. "abc" for "SANE|abc|lib_x".
			String driverName = spec.substring(5, spec.indexOf("|", 5));
			spec = stripSanePrefix(spec);
			SaneDriver.removeFromDllConf(PrintHand.getContext(), driverName);
		}
		
		String parts[] = spec.split("\\|");
		File cacheDir = PrintHand.getCacheDir(parts[0]);
		if (cacheDir.exists()) 
			itemView.setInstalled(!deleteRecursive(cacheDir));
		
		File filesDir = PrintHand.getFilesDir(parts[0]);
		if (filesDir.exists())
			itemView.setInstalled(deleteRecursive(filesDir) ? false : true);
		
		// Removing the stored version forces isExtraFontsReady back to the directory check, which
		// now finds nothing.
		if (spec.startsWith("lib_extra_fonts")) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.remove("lib_extra_fonts");
			editor.commit();
		}

	}
	
	/**
	 * Children go first because File.delete cannot remove a non-empty directory; only the
	 * top-level result is returned, so a child that stays makes its parent's delete fail.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	    return fileOrDirectory.delete();
	} 
	
	/**
	 * Result of one InstallTask run: success, a load failure that calls for the alternative
	 * package, or a failure that reverses the install.
	 */
	enum InstallResult { RES_OK, RES_ALTNEEDED, RES_ERROR }
	
	
	/**
	 * Runs on the task's background thread, where the driver install or download blocks. The
	 * progress display and the outcome are posted to the UI thread. Any Exception is caught,
	 * reported and shown here, so the task's own catch never receives it; forceAlternative is
	 * passed on to downloadLibPack.
	 */
	final void installLibrary(final LibraryItemView itemView, String spec, final boolean hasPlatformSuffix,
			final boolean forceAlternative) {
		activity.runOnUiThread(
                new Runnable() {
				    public void run() {
				    	activity.showProgress(activity.getResources().getString(R.string.label_processing));			    
				    }
			});
		
	    // The error of this attempt is kept local, so installs running at the same time cannot
	    // overwrite each other's result before the posted runnable reads it.
	    String attemptError = null;

	    try {
		    if (spec.substring(0, 5).equals("SANE|")) {
		    	// For "SANE|abc|lib_x" this yields "abc|lib_x", and the next line keeps "abc", the
		    	// part before the first pipe.
		    	String driverName = spec.substring(5, spec.length());
		    	driverName = driverName.substring(0, driverName.indexOf("|"));
		    	SaneDriver saneDriver = SaneDriver.findLibrary(PrintHand.getContext(), driverName);
		    	
			    // The listener does nothing, so only the returned boolean matters; false becomes
			    // an exception with the not-installed message.
			    if (!PrintHand.printServiceManager.installPackage(saneDriver, true, new ProgressListener() {
		            public void onProgress(int progress) {}
		            public void onFinished(PrintResult result) { }
		            public void onStart() { }
			    })) throw new Exception(activity.getString(R.string.msg_scan_lib_notinstalled));
		    } else {
		    	activity.downloadLibPack(spec, hasPlatformSuffix, forceAlternative);
		    }
	    } catch (Exception e) {
	    	// An exception may have no message, in which case toString gives the detail shown in
	    	// the dialog.
	    	attemptError = e.getMessage() != null ? e.getMessage() : e.toString();
	    	e.printStackTrace();
	    	PrintHand.errorReporter.reportException(e);
	    }
	    
	    // The row is marked installed only when no exception has set the error of this attempt.
	    final String failure = attemptError;
	    activity.runOnUiThread(
                new Runnable() {
					@Override
					public void run() {
						// Removes the progress display shown at the start before reporting the
						// result.
						activity.dismissDialogs();
						if (failure != null) {
							activity.showErrorWithDetail(R.string.error_internal, failure);
						} else {
							itemView.setInstalled(true);
						}
					}
				}
        );	    
	}
	
	/**
	 * The task calls this from its background thread, so the dialogs are built on the UI thread
	 * through runOnUiThread.
	 */
	final void showNoInternetDialog() {    	
    	activity.runOnUiThread(
                new Runnable() {
				    public void run() {
				    	// This alert appears together with the dialog below rather than replacing
				    	// it.
				    	if (PrintHand.getCampaignId().equals("enginasion")) {					    	  
					    	new AlertDialog.Builder(activity)
					        .setTitle(R.string.error_setup)
					        .setMessage(R.string.wizard_text_no_internet)
					        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {					           
					                dialog.cancel();
					            }
					        })
					        .create()
					        .show();
				    	}
				    	
				    	// Vendor builds offer only the Wi-Fi settings action; other builds add a
				    	// second action opening the data roaming settings in a chooser.
				    	if (VendorCheck.isVendorBuild()) {
				    			activity.showDialogWithButtons(R.string.wizard_text_no_internet, 
				    					new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										IntentHelper.openWifiSettings(activity, 0);
									}
								}, 
								null,
								R.string.radiobutton_switch_wifi_on,
								R.string.button_switch_network_connection_on,
								true);
				    	} else {				    						    	
				    	
				    	activity.showDialogWithButtons(R.string.wizard_text_no_internet, 
			    				new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										IntentHelper.openWifiSettings(activity, 0);
									}
								}, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.startActivity(
												Intent.createChooser(
														new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS),
														activity.getResources().getString(R.string.error_open_data_roaming_settings)));
									}
								},
								R.string.radiobutton_switch_wifi_on,
								R.string.button_switch_network_connection_on,
								true);
				    	   }
				    }
			});
    }
}
