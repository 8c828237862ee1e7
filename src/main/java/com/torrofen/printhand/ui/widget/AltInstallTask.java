/*
 * Installs one library off the UI thread, then acts on the outcome on the UI thread. runInstall is
 * run by doInBackground. It stores the four execute arguments in fields, asks the adapter to
 * install, and for a spec containing "k2render" tries to load the installed native library.
 * handleResult is run by onPostExecute and reads those same fields to uninstall, report or offer a
 * retry. A load failure on a first attempt yields RES_ALTNEEDED, and its dialog starts a fresh
 * task with reinstall set to true. That second attempt forces the alternative package, and a
 * second load failure ends in RES_ERROR.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.AltLibraryAdapter.AltInstallResult;
import com.torrofen.printhand.util.ActivityUtil;

import java.io.File;

class AltInstallTask extends AsyncTask<Object, Void, AltInstallResult> {
    
    /**
     * These four fields are filled from execute's arguments in runInstall and read later by
     * handleResult and the retry dialog, so execute must be given itemView, spec, info and
     * reinstall in that order.
     */
    LibraryDescriptorView itemView;
    String spec;
    LibraryDescriptor info;
    final AltLibraryAdapter adapter;
    /**
     * Supplies hasPlatformSuffix for the install; getView passes the same descriptor here and as
     * the third execute argument.
     */
    final LibraryDescriptor libraryInfo;
    Boolean reinstall;
    
    AltInstallTask(AltLibraryAdapter adapter, LibraryDescriptor libraryInfo) {
        this.adapter = adapter;
        this.libraryInfo = libraryInfo;
    }

    @Override
    protected AltInstallResult doInBackground(Object... params) {
        return runInstall(params);
    }

    @Override
    protected void onPostExecute(AltInstallResult result) {
        handleResult(result);
    }
    
    /**
     * Expects exactly four arguments; a wrong type fails its cast with ClassCastException before
     * any install work starts.
     */
    protected AltInstallResult runInstall(Object... params) {
        itemView = (LibraryDescriptorView) params[0];
        spec = (String) params[1];
        info = (LibraryDescriptor) params[2];
        reinstall = (Boolean) params[3];
        if (ActivityUtil.isNetworkAvailable(adapter.activity)) {
            try {
                // reinstall is passed as forceAlternative, so only the retry started from the
                // RES_ALTNEEDED dialog asks for the alternative package.
                adapter.installLibrary(itemView, spec, libraryInfo.hasPlatformSuffix(), reinstall);
                if (spec.contains("k2render")) {
                    // check that the installed native render library actually loads
                    File k2rDir = PrintHand.getCacheDir("lib_k2render");
                    File k2r = new File(k2rDir, "libk2renderJNI.so");
                    // A missing library file after the install counts as an error, which
                    // handleResult turns into an uninstall of the row.
                    if (!k2r.exists()) return AltInstallResult.RES_ERROR;
                    // UnsatisfiedLinkError is an Error, not an Exception, so it needs this inner
                    // catch; the outer catch would let it through.
                    try {
                        System.load(k2r.getAbsolutePath());
                    } catch (UnsatisfiedLinkError e) {
                             // On a first attempt a load failure offers the alternative package;
                             // on the retry it is logged and the install is given up.
                             if(reinstall) {
                                 CrashReporter.logExceptionWithInfo(new UnsatisfiedLinkError("Alternative k2render install failed (lib menu)"), "Alternative k2render install failed (lib menu)");
                                 return AltInstallResult.RES_ERROR;
                             }
                             else return AltInstallResult.RES_ALTNEEDED;  
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return AltInstallResult.RES_ERROR;
            }
        } else {
            adapter.showNoInternetDialog();
        }
        return AltInstallResult.RES_OK;
    }
    
    /**
     * Runs on the UI thread after runInstall has finished, so the fields it reads hold this task's
     * own arguments.
     */
    protected void handleResult(AltInstallResult result) {
        switch(result) {
        case RES_ALTNEEDED:
            LayoutInflater inflater = (LayoutInflater) adapter.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View installAlternativeView = inflater.inflate(R.layout.install_libs_dialog, null);

            final RadioGroup installChoice = (RadioGroup) installAlternativeView.findViewById(R.id.choose_libs);
            ((TextView) installAlternativeView.findViewById(R.id.install_message)).setText(R.string.dialog_install_alternative_render);
            installChoice.setVisibility(View.GONE);
            
            AlertDialog.Builder installAlternativeBuilder = new AlertDialog.Builder(adapter.activity);
            installAlternativeBuilder.setView(installAlternativeView)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_user_action_title)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A new task is needed because an AsyncTask instance executes
                                    // only once; passing true forces the alternative package and
                                    // turns a second load failure into RES_ERROR.
                                    new AltInstallTask(adapter, libraryInfo).execute(itemView, spec, info, true);
                                }
                            }).setNegativeButton(R.string.button_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog installAlternativeDialog = installAlternativeBuilder.create();
            installAlternativeDialog.show();
            break;
           case RES_ERROR:
               // Deletes whatever was downloaded so that isInstalled reports the row as not
               // installed again.
               adapter.uninstallLibrary(itemView, spec);
               // The error message appears only when the retry fails; a first-attempt error is
               // handled by the uninstall alone.
               if (reinstall) adapter.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.activity.showErrorById(R.string.error_cant_install_render_library);     
                    }
                });  
           // RES_ERROR falls through to here, and the switch simply ends.
           case RES_OK:
               break;
        }
    }
}
