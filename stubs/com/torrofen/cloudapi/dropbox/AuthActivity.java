/*
 * Stand-in for the Dropbox SDK's sign-in activity, which can't be had: it signs in through the
 * sign-in stand-in (standin.SignIn) with the app key and leaves the SDK's result extras
 * (ACCESS_TOKEN "oauth2:", the OAuth2 token in ACCESS_SECRET, UID) in the static result, or null
 * when sign-in fails, then finishes.
 */
package com.torrofen.cloudapi.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import standin.SignIn;

public class AuthActivity extends Activity {

	public static Intent result;

	public static boolean canAuthenticate(Context context, String appKey) {
		return appKey != null && appKey.length() > 0;
	}

	public static Intent makeIntent(Context context, String appKey, String webHost, String apiType) {
		return new Intent(context, AuthActivity.class).putExtra("CONSUMER_KEY", appKey).putExtra("WEB_HOST", webHost);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = null;
		final String appKey = getIntent().getStringExtra("CONSUMER_KEY");
		final String webHost = getIntent().getStringExtra("WEB_HOST");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject tokens = SignIn.tokens("https://" + webHost, "/oauth2/authorize", "/oauth2/token", appKey, null);
					result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", tokens.getString("access_token"))
							.putExtra("UID", tokens.getString("uid"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}
}
