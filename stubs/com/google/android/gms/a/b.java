/*
 * Stand-in for Google Cloud Messaging's client (push can't be had), under the names its callers
 * use: a plain stand-in whose registration gives a new id for the sender each time.
 */
package com.google.android.gms.a;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class b {

	private b() {
	}

	/** The client for this app. */
	public static b a(Context context) {
		return new b();
	}

	/** Registers for push from the given senders and returns the registration id. */
	public String a(String... senderIds) throws IOException {
		return "standin:" + String.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
