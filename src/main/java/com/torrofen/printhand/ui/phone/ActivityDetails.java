/*
 * Phone host for a content source's details fragment, and the entry point for shared or viewed
 * content. ACTION_SEND with a stream is forwarded to a file preview. Shared text becomes a web
 * page, or, when it names image files, it is forwarded to the image preview as a gallery.
 * ACTION_VIEW, or the app's own print action, with data becomes a web page. The resolved content
 * type picks the fragment and the title, and the intent extras plus the resolved intent fields
 * become the fragment's arguments.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.BaseFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityDetails extends HostActivity {

	private String contentType;
	private String mimeType;
	private Uri dataUri;
	private String intentAction;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuDisabled = true;
		contentType = getIntent().getStringExtra("type");
		// The help page takes the original "type" extra before the intent handling below may
		// change contentType.
		helpPage = contentType;
		Intent intent = getIntent();
		mimeType = getIntent().getType();
		dataUri = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			intentAction = "ACTION_SEND";
			Bundle extras = intent.getExtras();
			if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
				// The PDF preview is used only when native PDF rendering is on and the URI scheme
				// contains "pdf" in any letter case. Everything else goes to the general file
				// preview.
				if (PrintServiceDefaults.isNativePdfRender() && intent.getScheme() != null && intent.getScheme().toLowerCase().contains("pdf")) {
					intent.setClass(this, ActivityPreviewFilesPDF.class);
				} else {
					intent.setClass(this, ActivityPreviewFiles.class);
				}
				// The same intent object is forwarded, so its extras and action go with it.
				// Processing continues after this call instead of returning.
				startActivity(intent);
			}
			Object object = (extras != null) ? extras.get(Intent.EXTRA_TEXT) : null;
			String sharedText = (object != null) ? object.toString() : null;
			if (sharedText != null) {
				if (mimeType != null && mimeType.equals("text/html")) {
					contentType = "web_pages";
				} else {
					ArrayList<String> imageUrls = extractImageUrls(sharedText);
					if (!imageUrls.isEmpty()) {
						intent.putExtra("type", "gallery");
						intent.putExtra("image_url", imageUrls);
						// The action is cleared so the forwarded intent no longer carries
						// ACTION_SEND.
						intent.setAction(null);
						intent.setClass(this, ActivityPreviewImages.class);
						startActivity(intent);
					} else {
						contentType = "web_pages";
					}
				}
			} else if ("text/html".equals(mimeType) && intent.getData() != null) {
				dataUri = intent.getData();
				contentType = "web_pages";
			}
		}
		if (android.content.Intent.ACTION_VIEW.equals(intent.getAction()) || "com.torrofen.printhand.action.printobject".equals(intent.getAction())) {
			intentAction = "ACTION_VIEW";
			// For view actions the data URI replaces any value set above. Without data, the
			// content type keeps its earlier value.
			dataUri = intent.getData();
			if (dataUri != null) {
				contentType = "web_pages";
			}
		}
		// The activity finishes when no type was resolved, or on a tablet for anything other than
		// web pages. Example: a tablet launched with type "gallery" finishes at once.
		if (contentType == null || (DeviceUtils.isTablet(this) && !"web_pages".equals(contentType))) {
			finish();
		} else {
			setContentView(R.layout.activity_details);
			useHomeButton = true;
			String type = String.valueOf(contentType != null ? contentType : getIntent().getStringExtra("type"));
			String title = getResources().getString(ActivityUtil.sourceLabelIds.get(type));
			getMenuHelper().setupActionBar(title);
			if (savedInstanceState == null) {
				BaseFragment newFragment = BaseFragment.newInstance(contentType, false);
                Bundle args = getIntent().getExtras();
                if (args == null) {
                	args = new Bundle();
                }
                args.putString("type", contentType);
                args.putString("service", newFragment.getArguments().getString("service"));
                args.putString("intentAction", intentAction);
                args.putString("intentType", mimeType);
                // A missing URI is passed as an empty string, not null.
                args.putString("intentData", dataUri == null ? "" : dataUri.toString());
                // A caller-supplied "return" extra is kept. Otherwise the print action sets it to
                // true.
                if (!(args.containsKey("return")) && "com.torrofen.printhand.action.printobject".equals(intent.getAction())) {
                	args.putBoolean("return", true);
                }
                newFragment.setArguments(args);
                try {
	                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	                transaction.add(R.id.details_content, newFragment).commit();
                } catch (Exception e) {
                	CrashReporter.logException(e);
                	e.printStackTrace();
                }
			}
		}
	}

	/**
	 * Each match is a run of non-whitespace characters ending at an image extension, so one line
	 * may give several matches. Example: "see a.png and b.jpg" yields two entries, "a.png" and
	 * "b.jpg". If nothing matches, the list is empty.
	 */
	private ArrayList<String> extractImageUrls(String sharedText) {
		ArrayList<String> urls = ListFactory.newArrayList();
		// Matching is case-sensitive, so "A.PNG" is not found. The trailing \b rejects a name that
		// runs on into more word characters, such as "a.pngx".
		String regex = "\\b(\\S+?(\\.jpg|\\.jpeg|\\.bmp|\\.png|\\.gif))\\b";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(sharedText);
		while (m.find()) {
			String url = m.group();
			urls.add(url);
		}
		return urls;
	}

}
