/*
 * Hosts a WebView that runs an OAuth authorization-code sign-in and hands the code to a
 * CodeCallback. onCreate builds a progress dialog and loads the authorization URL for the scope;
 * the inner client shows progress while pages load and, when a finished page's URL holds a code or
 * an access-denied error, reports the code (code case only) and dismisses. The detached flag, kept
 * by the window callbacks, stops dialogs being dismissed after the window is gone.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.util.GoogleOAuth;

public class OAuthDialog extends Dialog {

	public static enum OAuthProvider { GOOGLE };
	
	/**
	 * True from onDetachedFromWindow until the next onAttachedToWindow.
	 */
	private boolean detached = false;

	private WebView webView;

	private String scope;

	private CodeCallback callback;
	
	private ProgressDialog progressDialog;
	
	private OAuthProvider provider;
		
	/**
	 * %1$s is filled with the scope; redirecting to a local address makes the code appear in the
	 * final page's URL, where onPageFinished reads it.
	 */
	private static final String AUTH_URL_TEMPLATE = "https://accounts.google.com/o/oauth2/auth?scope=%1$s&redirect_uri=http://localhost&response_type=code&client_id=" + GoogleOAuth.CLIENT_ID;
	
	public OAuthDialog(Context context, String scope, CodeCallback callback, OAuthProvider provider) {
		super(context);
		this.scope = scope;
		this.callback = callback;
		this.provider = provider;
	}
	
	/**
	 * Stops any page load; while detached, neither the progress dialog nor this dialog is
	 * dismissed.
	 */
	@Override
	public void dismiss() {
		if (webView != null) {
			webView.stopLoading();
		}
		if (!detached) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			super.dismiss();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		this.detached = true;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onAttachedToWindow() {
		this.detached = false;
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getContext().getString(R.string.label_processing));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				OAuthDialog.this.dismiss();
			}
		});
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View root = getLayoutInflater().inflate(R.layout.dialog_oauth, null);
		
		webView = (WebView) root.findViewById(R.id.web_oauth);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		String url = null;
		switch (provider) {
			case GOOGLE:
				url = String.format(AUTH_URL_TEMPLATE, scope);
				break;
				
		}
		webView.loadUrl(url);
		// Hidden at first; onPageStarted makes it invisible and onPageFinished visible again.
		webView.setVisibility(View.GONE);
		webView.getSettings().setSavePassword(false);
		setContentView(root);
	}

	private class OAuthWebViewClient extends WebViewClient {

		/**
		 * Set on the first code or denial so the callback fires at most once even if more pages
		 * finish.
		 */
		boolean done = false;

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// inform the user about the invalid certificate; the load is cancelled
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setMessage(R.string.error_ssl_cert_invalid);
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (!detached) {
				progressDialog.show();
				webView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!detached) {
				progressDialog.dismiss();
			}
			// Visibility and focus are updated even when detached.
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();

			if (!done) {
				// A substring test, so "code=" anywhere counts; a URL ending "?code=abc" gives
				// "abc" from getQueryParameter.
				if (url.contains("code=")) {
					done = true;
					Uri uri = Uri.parse(url);
					String code = uri.getQueryParameter("code");
					callback.onCodeReceived(code);
				} else if (url.contains("error=access_denied")) {
					done = true;
				}
			}

			if (done) {
				OAuthDialog.this.dismiss();
			}
		}
	}
	
	/**
	 * Called at most once per WebView client with the code from the redirect URL.
	 */
	public interface CodeCallback {
		public void onCodeReceived(String code);
	}
}
