/*
 * Applies a finished load on the UI thread: breadcrumb caption, list adapter, scanning indicator,
 * reload button and any recorded error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

class SugarSyncUiUpdater implements Runnable {

    final SugarSyncLoader loader;
    final Activity activity;
    SugarSyncUiUpdater(SugarSyncLoader loader, Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView t = (TextView) this.activity.findViewById(R.id.files_caption_device);
        if (t != null) {
            String s = "";
            // Folder titles are joined with no separator, e.g. "/" then "Docs" gives "/Docs".
            for (int i = 0; i < this.loader.browser.folders.size(); i++) {
                s = s + this.loader.browser.folders.get(i).title;
            }
            t.setText(s);
        }
        this.loader.browser.setListAdapter(new FileBrowserFragment2.FileAdapter(this.loader.browser.getActivity(), this.loader.browser.files));
        this.loader.browser.setScanning(false);
        if (this.loader.filterFragment != null) {
            // Re-enables the reload that onDirectoryChanged turned off.
            this.loader.filterFragment.setReloadEnabled(true);
        }
        if (this.loader.browser.hasError) {
            // A detail message, when set, is shown alongside the string resource.
            if (this.loader.browser.errorMessage == null) {
                this.loader.browser.host.showErrorById(this.loader.browser.errorResId);
            } else {
                this.loader.browser.host.showErrorWithDetail(this.loader.browser.errorResId, this.loader.browser.errorMessage);
            }
            // All three error fields are reset so the error is shown once and the next load starts
            // clean.
            this.loader.browser.hasError = false;
            this.loader.browser.errorResId = 0;
            this.loader.browser.errorMessage = null;
        }
    }
}
