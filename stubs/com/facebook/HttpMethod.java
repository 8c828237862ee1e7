/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. Graph request methods.
 */
package com.facebook;

public enum HttpMethod {
	GET
}
