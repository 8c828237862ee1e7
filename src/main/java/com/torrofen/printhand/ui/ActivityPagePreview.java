/*
 * Shows one rendered page picture full screen with zoom controls. The picture is handed over
 * through the static PrintPreviewActivity.previewPicture, which is set to null right after it is
 * taken. The picture is released in onDestroy and read again from the view's pictureSource after a
 * configuration change.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.widget.PreviewView;

public class ActivityPagePreview extends HostActivity {

	PreviewView previewView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.useHomeButton = true;
        // requestWindowFeature must run before setContentView, so the full-screen and no-title
        // setup comes first.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_page_preview);
        FrameLayout holder = (FrameLayout) findViewById(R.id.image_holder);
        previewView = com.torrofen.printhand.ui.widget.PreviewView.create(this);
        previewView.setPicture(PrintPreviewActivity.previewPicture);
        // Clearing the static field keeps the picture held only by this view.
        PrintPreviewActivity.previewPicture = null;
        previewView.setMaxZoom(4f);
        previewView.setupZoomPanel(holder.findViewById(R.id.zoom_panel));
        // Inserted at index 0 so it sits below the zoom panel in the FrameLayout's drawing order.
        holder.addView(previewView, 0);
        // The action bar title is set only when the vendor check allows it.
        if(com.torrofen.printhand.util.VendorCheck.showsPreviewTitle()) {
        	getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));
        }
    }

	@Override
	protected void onDestroy() {
		// The picture is released before the activity is destroyed.
		previewView.setPicture(null);
		super.onDestroy();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// After a change such as rotation, the picture is read again from its source when the view
    	// has one; otherwise the current picture stays.
    	if (previewView.pictureSource != null) {
    		previewView.setPicture(previewView.pictureSource.getPicture());
    	}
    }
}
