/*
 * A resource-titled parameter that also carries a raw string value and an optional detail string.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class KeyValueParameter extends ResourceParameter {

	public String value;
	public String detail;
	
	public KeyValueParameter(Context context, String key, int resId, String value, String detail) {
		super(context, key, resId);
		this.value = value;
		this.detail = detail;
	}
	
	/**
	 * Leaves detail null.
	 */
	public KeyValueParameter(Context context, String key, int resId, String value) {
		super(context, key, resId);
		this.value = value;
	}
	
}
