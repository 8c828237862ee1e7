/*
 * Adds a public label to ResourceParameter, filled from the constructor's value argument, while
 * the rest goes to the superclass.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class DeviceParameter extends ResourceParameter {
	
	public DeviceParameter(Context context, String propertyName, int id, String value) {
		super(context, propertyName, id);
		this.label = value;
	}
	
	public String label;

}
