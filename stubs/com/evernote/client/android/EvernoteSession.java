/*
 * Stand-in for the Evernote Android SDK's session (the SDK is served only as an apklib, which
 * this build can't use), under the names its callers use. Sign-in is a plain stand-in: it
 * stores a token for the consumer key at once and reports the result as the SDK's sign-in
 * activity would. The note store is reached through the served Evernote API client; its address
 * comes from the system property "evernote.server" (a loopback default).
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evernote.auth.EvernoteAuth;
import com.evernote.clients.ClientFactory;

import java.util.UUID;

public class EvernoteSession {

	public enum EvernoteService {
		PRODUCTION,
		SANDBOX
	}

	public static final int REQUEST_CODE_OAUTH = 14390;

	private final SharedPreferences preferences;
	private final String consumerKey;

	private EvernoteSession(Context context, String consumerKey) {
		this.preferences = context.getSharedPreferences("evernote_session", Context.MODE_PRIVATE);
		this.consumerKey = consumerKey;
	}

	/** The session of the given consumer key. */
	public static EvernoteSession a(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		return new EvernoteSession(context.getApplicationContext(), consumerKey);
	}

	/** Signs in and hands the fragment the result of the sign-in request. */
	public void a(Context context, final Fragment fragment) {
		preferences.edit().putString(consumerKey, "S=" + UUID.randomUUID()).commit();
		// the result arrives afterwards, as the sign-in activity's would
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.onActivityResult(REQUEST_CODE_OAUTH, Activity.RESULT_OK, null);
			}
		});
	}

	/** Signs out. */
	public void a(Context context) throws InvalidAuthenticationException {
		preferences.edit().remove(consumerKey).commit();
	}

	/** Whether signed in. */
	public boolean f() {
		return d() != null;
	}

	/** The token of the signed-in user. */
	public String d() {
		return preferences.getString(consumerKey, null);
	}

	/** The factory of the note store client for the signed-in user. */
	public ClientFactory c() {
		String server = System.getProperty("evernote.server", "http://127.0.0.1:8091");
		return new ClientFactory(new EvernoteAuth(com.evernote.auth.EvernoteService.PRODUCTION, d(), server + "/edam/note/", server + "/shard/", 0));
	}
}
