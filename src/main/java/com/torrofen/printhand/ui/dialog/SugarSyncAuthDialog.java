package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.dynamixsofthui.printhandhui.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs in to SugarSync with the user's name and password. The app-authorization call gives a
 * refresh token, kept in the "CLOUD" preferences; TokenStore turns it into the access token each
 * request carries. The result goes to the handler: 1 signed in, 2 failed (arg1 an error string,
 * obj the server's text), 0 cancelled.
 */
public class SugarSyncAuthDialog extends DialogFragment {

	// the keys SugarSync issues to the app; a build fills in its own
	static final String APPLICATION = "YOUR_SUGARSYNC_APPLICATION_ID";
	static final String ACCESS_KEY_ID = "YOUR_SUGARSYNC_ACCESS_KEY_ID";
	static final String PRIVATE_ACCESS_KEY = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";

	private Handler resultHandler;

	/** The API server; the system property "sugarsync.server" points it elsewhere (a stand-in). */
	public static String api() {
		return System.getProperty("sugarsync.server", "https://api.sugarsync.com");
	}

	public void setResultHandler(Handler handler) {
		resultHandler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (resultHandler != null) {
			resultHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_authorization, null);
		final Context context = getActivity().getApplicationContext();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.btn_sugarsync)
				.setView(view)
				.setPositiveButton(R.string.label_sign_in, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String user = ((EditText) view.findViewById(R.id.login_edit)).getText().toString();
						final String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
						final Handler handler = resultHandler;
						new Thread() {
							@Override
							public void run() {
								signIn(context, user, password, handler);
							}
						}.start();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (resultHandler != null) {
							resultHandler.sendEmptyMessage(0);
						}
					}
				})
				.create();
	}

	static void signIn(Context context, String user, String password, Handler handler) {
		String body = "<appAuthorization><username>" + xml(user) + "</username><password>" + xml(password)
				+ "</password><application>" + APPLICATION + "</application><accessKeyId>" + ACCESS_KEY_ID
				+ "</accessKeyId><privateAccessKey>" + PRIVATE_ACCESS_KEY + "</privateAccessKey></appAuthorization>";
		String[] reply = new String[2];
		int status = post(api() + "/app-authorization", body, reply);
		if (status == 201 && reply[0] != null) {
			prefs(context).edit().putString("SugarSyncRefreshToken", reply[0]).remove("SugarSyncAccessToken").remove("SugarSyncExpiration").commit();
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} else if (handler != null) {
			handler.sendMessage(handler.obtainMessage(2, status < 0 ? R.string.error_authorization_network : R.string.error_cloud_authorization_failed, 0, reply[1]));
		}
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * POSTs the XML; reply[0] gets the Location header (the token), reply[1] the body. Returns the
	 * status, or -1 when the server can't be reached.
	 */
	static int post(String url, String body, String[] reply) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			reply[0] = conn.getHeaderField("Location");
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
				in.close();
				reply[1] = text.toString("UTF-8");
			}
			return status;
		} catch (Exception e) {
			e.printStackTrace();
			reply[1] = e.getMessage();
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The access token for SugarSync requests: the stored one while it lasts, else a new one for
	 * the refresh token. A failure leaves null and sets authFailed, errorResId and errorMessage.
	 */
	public static class TokenStore {

		public boolean authFailed;
		public int errorResId;
		public String errorMessage;

		private final Context context;

		public TokenStore(Context context) {
			this.context = context;
		}

		public String getAccessToken() {
			SharedPreferences prefs = prefs(context);
			String token = prefs.getString("SugarSyncAccessToken", null);
			if (token != null && prefs.getLong("SugarSyncExpiration", 0) > System.currentTimeMillis()) {
				return token;
			}
			String refreshToken = prefs.getString("SugarSyncRefreshToken", null);
			if (refreshToken == null) {
				fail(R.string.error_unauthorized, null);
				return null;
			}
			String body = "<tokenAuthRequest><accessKeyId>" + ACCESS_KEY_ID + "</accessKeyId><privateAccessKey>"
					+ PRIVATE_ACCESS_KEY + "</privateAccessKey><refreshToken>" + xml(refreshToken) + "</refreshToken></tokenAuthRequest>";
			String[] reply = new String[2];
			int status = post(api() + "/authorization", body, reply);
			if (status != 201 || reply[0] == null) {
				fail(status < 0 ? R.string.error_authorization_network : R.string.error_cloud_authorization_failed, reply[1]);
				return null;
			}
			// the token lasts until the reply's expiration; without one, for an hour
			long expiration = System.currentTimeMillis() + 3600 * 1000L;
			Matcher m = Pattern.compile("<expiration>([^<]+)</expiration>").matcher(reply[1] == null ? "" : reply[1]);
			if (m.find()) {
				try {
					expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(m.group(1)).getTime();
				} catch (Exception e) {
				}
			}
			prefs.edit().putString("SugarSyncAccessToken", reply[0]).putLong("SugarSyncExpiration", expiration).commit();
			return reply[0];
		}

		private void fail(int resId, String message) {
			authFailed = true;
			errorResId = resId;
			errorMessage = message;
		}
	}
}
