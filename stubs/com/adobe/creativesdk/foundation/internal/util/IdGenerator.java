/* Stand-in for the Adobe Creative SDK's id generator (the SDK can't be had). */
package com.adobe.creativesdk.foundation.internal.util;

import java.util.UUID;

public final class IdGenerator {

	private IdGenerator() {
	}

	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
