/*
 * Stand-in for Google Play services' result codes (see a_2): the codes its callers compare.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private ConnectionResult() {
	}
}
