/*
 * Stand-in for the analytics SDK (it can't be had), under the names its callers use: a plain
 * stand-in that writes each session start and end and each event, with its parameters, to the
 * log.
 */
package com.c.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a_2 {

	private static final String TAG = "Analytics";

	private a_2() {
	}

	/** Set-up of the SDK: a(Context, key) starts it with the settings given before. */
	public static final class a_3 {

		public a_3 a(boolean logEnabled) {
			return this;
		}

		public a_3 a(long sessionTimeoutMillis) {
			return this;
		}

		public a_3 b(boolean crashReportingEnabled) {
			return this;
		}

		public void a(Context context, String apiKey) {
			Log.i(TAG, "started");
		}
	}

	/** Session start. */
	public static void b(Context context, String apiKey) {
		Log.i(TAG, "session start " + context.getClass().getSimpleName());
	}

	/** Session end. */
	public static void a(Context context) {
		Log.i(TAG, "session end " + context.getClass().getSimpleName());
	}

	/** An event. */
	public static void a(String event) {
		Log.i(TAG, event);
	}

	/** An event with parameters. */
	public static void a(String event, Map<String, String> parameters) {
		Log.i(TAG, event + " " + parameters);
	}
}
