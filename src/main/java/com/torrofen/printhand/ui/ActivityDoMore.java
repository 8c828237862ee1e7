package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dynamixsofthui.printhandhui.R;

/**
 * The sponsor's page that the dashboard banner of sponsored builds opens, from the help site.
 */
public class ActivityDoMore extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		WebView webView = (WebView) findViewById(R.id.help_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.loading_progress).setVisibility(View.GONE);
			}
		});
		webView.loadUrl("http://help.example/do_more.html");
		getMenuHelper().setupActionBar(getString(R.string.app_name));
	}
}
