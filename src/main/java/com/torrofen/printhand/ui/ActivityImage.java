/*
 * Shows one stored image as a zoomable preview, with print buttons that open the image print
 * preview. The image id comes from the intent and is queued on the shared BitmapLoader. Its
 * callback scales the bitmap and posts it to a Handler, which builds the PreviewView and adds it
 * to the holder. Two print toolbars exist, and only the one matching the current orientation is
 * visible.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.services.BitmapLoader;
import com.torrofen.printhand.ui.widget.PreviewView;

public class ActivityImage extends HostActivity {

	boolean isLandscape;
	int imageId;
	FrameLayout imageHolder;

	/**
	 * Both print buttons share this listener. It passes the id as a one-element list of longs
	 * under "image_id", with type "image".
	 */
	private View.OnClickListener printClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ActivityImage.this, ActivityPreviewImages.class);
			intent.putExtra("type", "image");
			intent.putExtra("image_id", new java.util.ArrayList<Long>(java.util.Collections.singletonList((long) imageId)));
			startActivity(intent);
		}
	};

	/**
	 * The Handler is created while the activity is constructed, on the main thread. View creation
	 * in handleMessage therefore runs on that thread, whichever thread the loader callback uses.
	 * Each message adds one more PreviewView to the holder.
	 */
	private Handler previewHandler = new Handler() {
		public void handleMessage(Message msg) {
			PreviewView view = PreviewView.create(ActivityImage.this);
			view.setImageBitmap((Bitmap) msg.obj);
			view.setMaxZoom(4f);
			imageHolder.addView(view);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		useHomeButton = false;
		
		
		Intent intent = getIntent();
		// An intent without the "image_id" extra gives id 0.
		imageId = intent.getIntExtra("image_id", 0);
		imageHolder = (FrameLayout) findViewById(R.id.image_holder);
		

		AppState.getBitmapLoader().queueImageLoad(imageId, this, new BitmapLoader.LoadCallback() {
			@Override
			public void onLoaded(BitmapLoader.LoadResult result) {
				sendPreviewBitmap(result.bitmap);
			}
		});

		// Each orientation toolbar has its own print button, so both get the listener.
		View button = findViewById(R.id.button_print_v);
		button.setOnClickListener(printClickListener);

		button = findViewById(R.id.button_print_h);
		button.setOnClickListener(printClickListener);
		// The starting orientation is applied here. onConfigurationChanged only reports later
		// changes.
		Configuration configuration = this.getResources().getConfiguration();
		updateToolbarForOrientation(configuration.orientation);

		getMenuHelper().setupActionBar(
				getResources().getString(R.string.label_preview));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbarForOrientation(newConfig.orientation);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getMenuHelper().onActionBarReady();
	}

	private void updateToolbarForOrientation(int orientation) {
		// Landscape shows the vertical toolbar and hides the horizontal one; any other orientation
		// does the reverse.
		isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		View toolBarVertical = findViewById(R.id.image_toolbar_v);
		View toolBarHorizontal = findViewById(R.id.image_toolbar_h);
		if (isLandscape) {
			toolBarVertical.setVisibility(View.VISIBLE);
			toolBarHorizontal.setVisibility(View.GONE);
		} else {
			toolBarVertical.setVisibility(View.GONE);
			toolBarHorizontal.setVisibility(View.VISIBLE);
		}
	}

	private void sendPreviewBitmap(Bitmap source) {
		Message msg = previewHandler.obtainMessage();
		// The bitmap is scaled with limit 1000 before it is posted, so the handler receives the
		// scaled copy.
		msg.obj = BitmapLoader.scaleBitmap(source, 1000, false);
		previewHandler.sendMessage(msg);
	}

}
