/*
 * A string parameter whose title is a fixed string given at construction instead of a string
 * resource.
 */
package com.torrofen.printservice.core.printerparameters;

public class FixedStringParameter extends StringParameter {
	
	private String title;
	
	public FixedStringParameter(String name, String title, String value) {
		super(null, name, 0, value);
		this.title = title;
	}

	public FixedStringParameter(String name, String title) {
		super(null, name, 0);
		this.title = title;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
}
