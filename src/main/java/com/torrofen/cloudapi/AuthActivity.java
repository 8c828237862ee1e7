/*
 * Runs sign-in for one cloud service named by the "service" extra and returns the outcome through
 * setResult. For the two web-based services it loads the flow's auth URL in a WebView and watches
 * redirects for a code or error parameter; a code is exchanged on a worker thread, and the tokens
 * are returned as access_token and refresh_token extras. For the app-switch service, the first
 * onResume launches another activity and a later onResume reads that activity's static result,
 * with authStarted kept across recreation. For the remaining service, a callback passed to b's
 * constructor finishes the activity.
 */
package com.torrofen.cloudapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.b;
import com.adobe.creativesdk.foundation.auth.c;
import com.adobe.creativesdk.foundation.auth.e;
import com.torrofen.cloudapi.box.BoxAuth;
import com.torrofen.cloudapi.http.IHttpTransportProvider;
import com.torrofen.cloudapi.auth.AuthFlow;
import com.torrofen.cloudapi.onedrive.OneDriveAuth;

public class AuthActivity extends Activity {

	private String serviceName;
	private WebView webView;
	private AppCredentials credentials;
	
	/**
	 * Set only when the service is "adobe"; onResume calls its a() in that case.
	 */
	private b adobeAuth;

	// in case of dropbox activity, we invoke it inside of this one
	// this leads to calling onResume() twice, the second call reads the result
	private boolean authStarted;

	/**
	 * The WebView stays hidden behind the progress bar while pages load; a redirect carrying code=
	 * or error= finishes the activity instead of being shown.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadAuthPage(final AuthFlow authFlow) {
		webView = (WebView) findViewById(CloudResources.ViewIds.cloudapi_web_oauth);
		final ProgressBar progressBar = (ProgressBar) findViewById(CloudResources.ViewIds.cloudapi_auth_activity_progress_bar);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Redirect pages with code or error are never revealed, so the spinner stays until
				// the activity finishes.
				if (!url.contains("code=") && !url.contains("error=")) {
					webView.requestFocus();
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A one-element array lets the worker thread store the token and the UI-thread
				// runnable read it.
				final Pair<String, String>[] accessToken = new Pair[] { null };
				boolean res = true;
				// Returning true stops the WebView loading the redirect; e.g. ".../cb?code=abc"
				// passes "abc" to exchangeCode.
				if (url.contains("code=")) {
					final String code = Uri.parse(url).getQueryParameter("code");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// exchangeCode runs off the UI thread. A null result finishes the
							// activity with RESULT_CANCELED.
							accessToken[0] = authFlow.exchangeCode(code);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (accessToken[0] != null) {
										Intent intent = new Intent();
										intent.putExtra("access_token", accessToken[0].first);
										intent.putExtra("refresh_token", accessToken[0].second);
										AuthActivity.this.setResult(Activity.RESULT_OK, intent);
									} else {
										AuthActivity.this.setResult(Activity.RESULT_CANCELED);
									}
									AuthActivity.this.finish();
								}
							});							
						}
					}).start();
				} else if (url.contains("error=")) {
					// Nothing sets accessToken[0] on this path, so it finishes with
					// RESULT_CANCELED.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (accessToken[0] != null) {
								Intent intent = new Intent();
								intent.putExtra("access_token", accessToken[0].first);
								intent.putExtra("refresh_token", accessToken[0].second);
								AuthActivity.this.setResult(Activity.RESULT_OK, intent);
							} else {
								AuthActivity.this.setResult(Activity.RESULT_CANCELED);
							}
							AuthActivity.this.finish();
						}
					});		
				} else {
					// Any other URL returns false and loads in the WebView as usual.
					res = false;
				}
				return res;
			}
		});

		webView.getSettings().setSavePassword(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(authFlow.getAuthUrl());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(CloudResources.Layouts.cloudapi_activity_auth);

		// These extras are filled in by CloudService.startAuthActivity; credentials and transport
		// provider arrive as Parcelables.
		serviceName = getIntent().getStringExtra("service");
		credentials = (AppCredentials) getIntent().getParcelableExtra("credentials");
		IHttpTransportProvider transportProvider = (IHttpTransportProvider) getIntent().getParcelableExtra("transport_provider");
		
		// Reset here; after recreation onRestoreInstanceState restores it before onResume runs.
		authStarted = false;

		if ("adobe".equals(serviceName))
		{
			// A logged-in status finishes with RESULT_OK and an empty intent. Every other status
			// finishes with RESULT_CANCELED, printing the exception if one is given.
			adobeAuth = new b(
				new b.b_2()
				{
					public void a(b.a_2 adobeAuthStatus, AdobeAuthException authException)
					{
						if (b.a_2.AdobeAuthLoggedIn == adobeAuthStatus)
						{
							Intent i = new Intent();
							AuthActivity.this.setResult(Activity.RESULT_OK, i);
							AuthActivity.this.finish();
						}
						// In case we are just canceling the login
						else if(b.a_2.AdobeAuthLoginAttemptFailed == adobeAuthStatus)
						{ 
							Intent i = new Intent();
							AuthActivity.this.setResult(Activity.RESULT_CANCELED, i);
							AuthActivity.this.finish();
						}
						else
						{
							if (null != authException)
							{
								authException.printStackTrace();
							}
							Intent i = new Intent();
							AuthActivity.this.setResult(Activity.RESULT_CANCELED, i);
							AuthActivity.this.finish();
						}
					}
				}
			);
			e.a().a((new c.a_2()).a(this).a());
		}		
		
		// Any service name other than the four handled here loads nothing and sets no result.
		if ("onedrive".equals(serviceName)) {
			loadAuthPage(new OneDriveAuth(this, transportProvider, credentials));
		}
		
		if ("box".equals(serviceName)) {
			loadAuthPage(new BoxAuth(this, transportProvider, credentials));
		}

	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			// Hides the spinner once the activity is finishing, so it is not left showing.
			findViewById(CloudResources.ViewIds.cloudapi_auth_activity_progress_bar).setVisibility(View.GONE);
		}
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Without this, a recreated activity would launch the app-switch sign-in again instead of
		// reading its result.
		authStarted = savedInstanceState.getBoolean("dropboxAuthStarted");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume sets authStarted and starts the sign-in activity; onResume after
		// returning takes the branch that reads the static result.
		if ("dropbox".equals(serviceName)) {
			if (authStarted) {
				Intent intent = com.torrofen.cloudapi.dropbox.AuthActivity.result;
				String accessSecret = null;
				if (intent != null) {
					String accessToken = intent.getStringExtra("ACCESS_TOKEN");
					accessSecret = intent.getStringExtra("ACCESS_SECRET");
					String userId = intent.getStringExtra("UID");
					// If the token, secret or uid is null or empty, the sign-in counts as failed.
					if (accessToken == null || accessToken.equals("") || accessSecret == null || accessSecret.equals("") || userId == null || userId.equals("")) {
						accessSecret = null;
					}
				}
				if (accessSecret != null) {
					intent = new Intent();
					// Only the secret is passed back, under the access_token key; token and uid
					// are dropped.
					intent.putExtra("access_token", accessSecret);
					setResult(Activity.RESULT_OK, intent);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			} else {
				authStarted = true;
				String apiKey = credentials.getClientId();
				if (com.torrofen.cloudapi.dropbox.AuthActivity.canAuthenticate(this, apiKey)) {
					Intent intent = com.torrofen.cloudapi.dropbox.AuthActivity.makeIntent(this, apiKey, "www.dropbox.com", "1");
					// This class extends Activity, so the check is always false and the flag is
					// never added.
					if (!(this instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					this.startActivity(intent);
				} else {
					// If the sign-in activity cannot be used, the activity cancels at once.
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		}
		
		if ("adobe".equals(serviceName))
		{
			adobeAuth.a();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The key matches the one read in onRestoreInstanceState.
		savedInstanceState.putBoolean("dropboxAuthStarted", authStarted);
		super.onSaveInstanceState(savedInstanceState);
	}

}
