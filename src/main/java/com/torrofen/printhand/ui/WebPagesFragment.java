package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;

/**
 * The web pages source: a page from a typed address, from the "intentData" address of a viewed
 * link, or the shared HTML or text in Intent.EXTRA_TEXT; print hands the WebView's picture to
 * ActivityPreviewWebPages as the mail screens do.
 */
public class WebPagesFragment extends BaseFragment {

	private WebView webView;
	private EditText address;
	private int zoomLevel = 0;
	// set when the page being loaded fails, cleared when the next one starts
	private boolean loadFailed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_details_web_pages, container, false);
		address = (EditText) rootView.findViewById(R.id.web_address);
		webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadFailed = false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loadFailed = true;
				getHostActivity().showErrorById(R.string.error_cant_load_webpage);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		rootView.findViewById(R.id.button_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// a typed address may leave out its scheme
				String url = address.getText().toString().trim();
				load(url.length() == 0 ? url : URLUtil.guessUrl(url));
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
				Picture picture = webView.capturePicture();
				if (loadFailed || picture == null || picture.getWidth() == 0 || picture.getHeight() == 0) {
					while (zoomLevel > 0 && webView.zoomIn()) {
						zoomLevel--;
					}
					getHostActivity().showErrorById(R.string.error_cant_load_webpage);
					return;
				}
				ActivityPreviewWebPages.setPreviewPicture(picture);
				Intent intent = new Intent(getActivity(), ActivityPreviewWebPages.class);
				intent.putExtra("path", webView.getUrl());
				intent.putExtra("type", getType());
				startActivity(intent);
			}
		});

		// the viewed address, else the shared HTML, a shared link, or the shared text as a page
		Bundle args = getArguments();
		Object text = args.get(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(args.getString("intentData"))) {
			load(args.getString("intentData"));
		} else if (text != null && "text/html".equals(args.getString("intentType"))) {
			webView.loadDataWithBaseURL(null, text.toString(), "text/html", "UTF-8", null);
		} else if (text != null && URLUtil.isNetworkUrl(text.toString().trim())) {
			load(text.toString().trim());
		} else if (text != null) {
			webView.loadDataWithBaseURL(null, text.toString(), "text/plain", "UTF-8", null);
		}
		return rootView;
	}

	/** Shows the address in its field and loads it; an empty one gets the error. */
	private void load(String url) {
		if (url.length() == 0) {
			getHostActivity().showErrorById(R.string.error_cant_load_webpage);
			return;
		}
		address.setText(url);
		loadFailed = false;
		webView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// restore the zoom level changed before printing
		while (zoomLevel > 0 && webView.zoomIn()) {
			zoomLevel--;
		}
	}
}
