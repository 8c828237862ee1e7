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
	private int zoomLevel = 0;
	
    public static EvernoteContentFragment newInstance(String type, String evernote_name, String evernote_content) {
    	Bundle args = new Bundle();
    	args.putString("type", type);
    	args.putString("evernote_name", evernote_name);
    	args.putString("evernote_content", evernote_content);
    	EvernoteContentFragment fragment = new EvernoteContentFragment();
    	fragment.setArguments(args);
        return fragment;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (container == null) {
    		return null;
    	}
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
					zoomLevel++;
				}
				
				@SuppressWarnings("deprecation")
				Picture capturePicture = webView.capturePicture();
				if (capturePicture != null && capturePicture.getWidth() != 0 && capturePicture.getHeight() != 0) {
					try {
						ActivityPreviewWebPages.setPreviewPicture(capturePicture);
						Intent i = new Intent();
		    			i.setClass(getActivity(), ActivityPreviewWebPages.class);
		    			i.putExtra("type", getArguments().getString("type"));
		    			
		    			i.putExtra("path", getArguments().getString("evernote_name"));
						startActivity(i);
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
				if (url.startsWith(cacheDir)) {
					Uri hTTPIntent = Uri.parse(url);
					String content_type = hTTPIntent.getQueryParameter("content_type");
					String file_name = hTTPIntent.getQueryParameter("file_name");
					Intent i = new Intent();
					if (content_type.startsWith("image/")) {
						i.setClass(activity, ActivityPreviewImages.class);
					} else if (content_type.startsWith("text/html")) {
						i.setClass(activity, ActivityDetails.class);
					} else if (PrintServiceDefaults.isNativePdfRender() && content_type.startsWith("application/pdf")) {
						i.setClass(activity, ActivityPreviewFilesPDF.class);
					} else {
						i.setClass(activity, ActivityPreviewFiles.class);
					}
					i.putExtra("type", "evernote");
					i.putExtra("path", url.substring(0, url.indexOf("?")));
					i.putExtra("doc_title", file_name);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					startActivity(i);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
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
    		if (webView.zoomIn()) {
    			zoomLevel--;
    			continue;
    		}
    		break;
    	}
    }

}
