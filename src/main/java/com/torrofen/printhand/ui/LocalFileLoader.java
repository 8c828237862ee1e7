/*
 * Lists currentDir into the browser's files off the UI thread, then hands repainting to
 * LocalUiUpdater on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.XFile;

import java.util.Collections;
import java.util.List;

class LocalFileLoader extends GoogleDriveBrowserFragment.CancelableThread {

    final LocalFileBrowser browser;
    final CloudStorageFragment2 reloadTarget;
    final boolean reload;

    LocalFileLoader(LocalFileBrowser browser, boolean reload, CloudStorageFragment2 reloadTarget) {
        // Binds the inner CancelableThread superclass to this browser as its enclosing instance.
        browser.super();
        this.browser = browser;
        this.reload = reload;
        this.reloadTarget = reloadTarget;
    }

    @Override
    public void run() {
        if (this.reload) {
            try {
                List<XFile> loaded = this.browser.loadFiles(this.browser.currentDir);
                // A cancelled load leaves the newer load's list and screen alone.
                if (cancelled) {
                    return;
                }
                this.browser.files.addAll(loaded);
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
                this.browser.loadFailed = true;
            }
            Collections.sort(this.browser.files, this.browser.fileComparator);
            if (!"root".equals(this.browser.currentDir)) {
                // Inserted after sorting so ".." stays first, where shouldGoUp looks for it; its
                // url is the current directory itself.
                this.browser.files.add(0, new XFile(this.browser.currentDir,"..", 9));
                // Skipped when the directory is already on top of the stack, as after going up or
                // reloading, so entries are not doubled.
                if (!this.browser.folders.get(this.browser.folders.size() - 1).url.equals(this.browser.currentDir)) {
                    this.browser.folders.add(new XFile(this.browser.currentDir, this.browser.currentDirName, 0));
                }
            }
        }
        Activity activity = this.browser.getActivity();
        // No repaint once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new LocalUiUpdater(this, activity));
        }
    }
}
