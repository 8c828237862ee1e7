/* Stand-in for the Adobe Creative SDK's client-credentials interface (the SDK can't be had): a() the client id, b() the secret. */
package com.adobe.creativesdk.foundation.auth;

public interface f {

	String a();

	String b();
}
