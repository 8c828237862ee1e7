/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. Sign-in is a plain stand-in: it makes a
 * token at once, and the result reaches the fragment's onActivityResult afterwards, as the SDK's
 * sign-in screen's would.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class LoginManager {

	private static final int REQUEST_LOGIN = 64206;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static LoginManager instance;

	// each page's manager has its own callback
	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbacks.put(callbackManager, callback);
	}

	public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
		logIn();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.onActivityResult(REQUEST_LOGIN, Activity.RESULT_OK, null);
			}
		});
	}

	/** Signs in at once. */
	public void logIn() {
		AccessToken.setCurrentAccessToken(new AccessToken("standin-" + UUID.randomUUID(), System.currentTimeMillis() + 60 * DAY));
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Called by CallbackManager with a sign-in's activity result. */
	public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode) {
		FacebookCallback<LoginResult> callback = callbacks.get(manager);
		if (requestCode != REQUEST_LOGIN || callback == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && AccessToken.getCurrentAccessToken() != null) {
			callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
		} else {
			callback.onCancel();
		}
		return true;
	}
}
