/*
 * Stand-in for an analytics SDK (it can't be had), under the name its caller uses: a plain
 * stand-in that hands each event to the one in com.c.a.a_2, which logs it.
 */
package com.analytics.tracking;

import java.util.Map;

public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String event) {
		com.c.a.a_2.a(event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		com.c.a.a_2.a(event, parameters);
	}
}
