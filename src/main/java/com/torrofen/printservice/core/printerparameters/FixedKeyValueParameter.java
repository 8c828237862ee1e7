/*
 * A key/value parameter whose title is a fixed string instead of a string resource.
 */
package com.torrofen.printservice.core.printerparameters;

public class FixedKeyValueParameter extends KeyValueParameter {

	private String title;
	
	public FixedKeyValueParameter(String key, String title, String value, String detail) {
		// Gets no context and resource id 0; getTitle below never reads them.
		super(null, key, 0, value, detail);
		this.title = title;
	}

	public FixedKeyValueParameter(String key, String title, String value) {
		super(null, key, 0, value);
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
}
