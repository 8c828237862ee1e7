/*
 * A resource-titled parameter that also carries a raw string value.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class StringParameter extends ResourceParameter {

	public String value;

	public StringParameter(Context context, String title, int desc, String value) {
		// The title argument becomes the key and desc becomes the title's resource id.
		super(context,title,desc);
		this.value = value;
	}

	public StringParameter(Context context, String title, int desc) {
		super(context,title,desc);
	}

}
