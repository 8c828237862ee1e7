/*
 * Shows HTML note content passed in through fragment arguments in a WebView and lets the user
 * print it or open its links. newInstance packs the type, name and HTML into arguments,
 * onCreateView builds the view and its handlers, and onActivityCreated loads the HTML once webView
 * exists. Printing zooms fully out, captures a Picture and opens ActivityPreviewWebPages;
 * zoomLevel records those steps so they can be undone later.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;

public class EvernoteContentFragment extends Fragment {
	
	private View rootView;
	private WebView webView;
	HostActivity activity;
	private String cacheDir;
	/**
	 * Count of zoomOut steps taken for printing that have not yet been undone; zero means the page
	 * is at the user's own zoom.
	 */
	private int zoomLevel = 0;
	
    public static EvernoteContentFragment newInstance(String type, String name, String content) {
    	Bundle args = new Bundle();
    	args.putString("type", type);
    	args.putString("evernote_name", name);
    	args.putString("evernote_content", content);
    	EvernoteContentFragment fragment = new EvernoteContentFragment();
    	fragment.setArguments(args);
        return fragment;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (container == null) {
    		return null;
    	}
    	// Tapped links whose URL starts with this path are treated as local attachments by the
    	// link handler below.
    	cacheDir = PrintHand.getCacheDirectory(false).getAbsolutePath();
    	
		rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		activity = (HostActivity) getActivity();
		
		webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// zoom out fully so the captured picture holds the whole page
				while (webView.zoomOut()) {
					// zoomOut returns false at minimum zoom, ending the loop; three successful
					// steps leave zoomLevel at 3.
					zoomLevel++;
				}
				
				@SuppressWarnings("deprecation")
				Picture picture = webView.capturePicture();
				// A null or zero-sized capture means there is nothing to print, so the zoom is
				// restored and an error shown instead.
				if (picture != null && picture.getWidth() != 0 && picture.getHeight() != 0) {
					try {
						// The picture goes through a static setter, not the intent, and must be
						// set before the preview activity starts.
						ActivityPreviewWebPages.setPreviewPicture(picture);
						Intent intent = new Intent();
		    			intent.setClass(getActivity(), ActivityPreviewWebPages.class);
		    			intent.putExtra("type", getArguments().getString("type"));
		    			
		    			intent.putExtra("path", getArguments().getString("evernote_name"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					while (zoomLevel > 0 && webView.zoomIn()) {
						zoomLevel--;
					}
					activity.showErrorById(R.string.error_cant_load_webpage);
				}
				
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Attachment links carry content_type and file_name query parameters; the text
				// before "?" is the file path, so
				// "<cache>/a.pdf?content_type=application/pdf&file_name=a.pdf" gives path
				// "<cache>/a.pdf".
				if (url.startsWith(cacheDir)) {
					Uri uri = Uri.parse(url);
					String contentType = uri.getQueryParameter("content_type");
					String fileName = uri.getQueryParameter("file_name");
					Intent intent = new Intent();
					// PDFs get the dedicated viewer only when native PDF rendering is enabled;
					// otherwise they fall through to the generic file preview.
					if (contentType.startsWith("image/")) {
						intent.setClass(activity, ActivityPreviewImages.class);
					} else if (contentType.startsWith("text/html")) {
						intent.setClass(activity, ActivityDetails.class);
					} else if (PrintServiceDefaults.isNativePdfRender() && contentType.startsWith("application/pdf")) {
						intent.setClass(activity, ActivityPreviewFilesPDF.class);
					} else {
						intent.setClass(activity, ActivityPreviewFiles.class);
					}
					intent.putExtra("type", "evernote");
					intent.putExtra("path", url.substring(0, url.indexOf("?")));
					intent.putExtra("doc_title", fileName);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					startActivity(intent);
				} else {
					// If no app can open the link, the exception is printed and the tap is still
					// consumed.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);
		
		return rootView;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	webView.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// restore the zoom level changed before printing
    	while (zoomLevel > 0) {
    		// Each successful zoomIn undoes one print step; the loop stops at zero or once zoomIn
    		// fails.
    		if (webView.zoomIn()) {
    			zoomLevel--;
    			continue;
    		}
    		break;
    	}
    }

}
