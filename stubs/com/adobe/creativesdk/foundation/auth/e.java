/*
 * Stand-in for the Adobe Creative SDK's sign-in manager (the SDK can't be had): a(request) signs
 * in through the sign-in stand-in (standin.SignIn) with the credentials of the application handed
 * to the SDK, and keeps the token in that application's preferences; b() signs out, d() tells
 * whether a token is kept.
 */
package com.adobe.creativesdk.foundation.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.internal.core.SdkInstance;

import standin.SignIn;

public final class e {

	private static final e INSTANCE = new e();

	b session;
	volatile AdobeAuthException failure;

	public static e a() {
		return INSTANCE;
	}

	private SharedPreferences preferences() {
		return SdkInstance.getSharedInstance().getApplicationContext().getSharedPreferences("adobe_auth", Context.MODE_PRIVATE);
	}

	public void a(c request) {
		final f client = (f) SdkInstance.getSharedInstance().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = SignIn.tokens("https://ims-na1.adobelogin.com", "/ims/authorize", "/ims/token", client.a(), client.b()).getString("access_token");
					preferences().edit().putString("access_token", token).commit();
				} catch (Exception ex) {
					failure = new AdobeAuthException(ex);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (session != null) {
							session.a();
						}
					}
				});
			}
		}).start();
	}

	public void b() {
		preferences().edit().remove("access_token").commit();
	}

	public boolean d() {
		return getAccessToken() != null;
	}

	public String getAccessToken() {
		return preferences().getString("access_token", null);
	}
}
