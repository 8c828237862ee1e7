/*
 * Applies a finished load on the UI thread: caption, list adapter, scanning indicator, reload
 * button and a one-time error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;

class LocalUiUpdater implements Runnable {

    final LocalFileLoader loader;
    final Activity activity;
    LocalUiUpdater(LocalFileLoader loader, Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView t = (TextView) this.activity.findViewById(R.id.files_caption_device);
        if (t != null) {
            String s = "";
            // Titles are joined with no separator, so the root "/" then "Docs" shows "/Docs".
            for (int i = 0; i < this.loader.browser.folders.size(); i++) {
                s = s + this.loader.browser.folders.get(i).title;
            }
            t.setText(s);
        }
        this.loader.browser.setListAdapter(new GoogleDriveBrowserFragment.FileListAdapter(this.loader.browser.hostActivity, this.loader.browser.files));
        this.loader.browser.showScanning(false);
        // Undoes the setReloadEnabled(false) made in onDirectoryChanged.
        if (this.loader.reloadTarget != null) {
            this.loader.reloadTarget.setReloadEnabled(true);
        }
        if (this.loader.browser.loadFailed) {
            this.loader.browser.hostActivity.showErrorById(R.string.error_gdrive);
            // Cleared after showing so the same failure is not reported again by a later load.
            this.loader.browser.loadFailed = false;
        }
    }
}
