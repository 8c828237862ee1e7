/*
 * Fetches the document for currentDir off the UI thread and turns each element child of its root
 * into an XFile in the browser's files, then hands repainting to SugarSyncUiUpdater. Folder urls
 * get "/contents" so opening one fetches its listing; files keep their ref. Failures are recorded
 * in hasError, errorResId and errorMessage for the updater to report once.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.XFile;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SugarSyncLoader extends FileBrowserFragment2.CancellableThread {

    final SugarSyncFileBrowser browser;
    final CloudFilterFragment filterFragment;
    final boolean reload;

    SugarSyncLoader(SugarSyncFileBrowser browser, boolean reload, CloudFilterFragment filterFragment) {
        // Binds the inner CancellableThread superclass to this browser as its enclosing instance.
        browser.super();
        this.browser = browser;
        this.reload = reload;
        this.filterFragment = filterFragment;
    }

    @Override
    public void run() {
        // Nothing is fetched, sorted or prefixed when reload is false or currentDir is exactly
        // "/contents"; files is then shown as it stands.
        if (this.reload && !"/contents".equals(this.browser.currentDir)) {
            try {
                Document document = this.browser.fetchDocument(this.browser.currentDir);
                // A cancelled load leaves the newer load's list and screen alone.
                if (cancelled) {
                    return;
                }
                if (document != null) {
                    NodeList nodes = document.getDocumentElement().getChildNodes();
                    NodeList store;
                    // each child element describes either a folder (collection/receivedShare) or a file
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        // whitespace between the elements of an indented reply is skipped
                        if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                        String name = "";
                        String url = "";
                        String type = node.getNodeName();
                        // Decided from the element name before type is reused below for child
                        // names.
                        boolean isFolder = "collection".equals(type) || "receivedShare".equals(type);
                        store = node.getChildNodes();
                        int icon = 0;
                        int k = 0;
                        while (k < store.getLength()) {
                            Node item = store.item(k++);
                            if (item.getNodeType() != Node.ELEMENT_NODE) continue;
                            type = item.getNodeName();
                            // Takes the text of the first child; an element with no children makes
                            // this throw, as does a non-numeric iconId below, and either ends in
                            // the catch with the entries read so far kept.
                            String value = item.getFirstChild().getNodeValue();
                            if ("displayName".equals(type)) {
                                name = value;
                            } else if ("ref".equals(type) || "sharedFolder".equals(type)) {
                                url = value;
                            } else if ("iconId".equals(type)) {
                                // Stored as iconId + 1, so iconId 0 becomes 1 and icon 0 still
                                // means no iconId was given.
                                icon = Integer.valueOf(value).intValue() + 1;
                            }
                        }
                        if (isFolder) {
                            // A folder ref of X becomes X/contents; one already ending in
                            // /contents is kept as is.
                            if (!url.endsWith("/contents")) {
                                url = url + "/contents";
                            }
                            if (icon > 0) {
                                // With an icon, e.g. iconId 3, the entry is X/contents?start=2
                                // with icon 4.
                                this.browser.files.add(new XFile(url + "?start=2", name, 0, icon));
                            } else {
                                this.browser.files.add(new XFile(url, name, 0));
                            }
                        } else {
                            this.browser.files.add(new XFile(url, name, name));
                        }
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
                // errorMessage stays null so the updater shows only the string resource.
                this.browser.hasError = true;
                this.browser.errorResId = R.string.error_sugarsync;
                this.browser.errorMessage = null;
            }
            Collections.sort(this.browser.files, this.browser.fileComparator);
            // Inserted after sorting so ".." stays first for navigateUp; the directory is pushed
            // onto folders unless it is already last, as after going up or reloading.
            if (!this.browser.currentDir.equals(this.browser.rootDir)) {
                this.browser.files.add(0, new XFile(this.browser.currentDir, "..", 9));
                if (!this.browser.folders.get(this.browser.folders.size() - 1).url.equals(this.browser.currentDir)) {
                    this.browser.folders.add(new XFile(this.browser.currentDir, this.browser.currentDirName, 0));
                }
            }
        }
        Activity activity = this.browser.getActivity();
        // No repaint once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new SugarSyncUiUpdater(this, activity));
        }
    }
}
