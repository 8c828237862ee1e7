/*
 * A parameter value identified by a key, whose title is read from a string resource through a
 * context. Ordering compares titles.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.ParameterValue;

public abstract class ResourceParameter implements ParameterValue {

	protected Context context;
	private String key;
	protected int resId;
	
	@Override
	public int compareTo(Object another) {
		return compareLabel((ParameterValue) another);
	}
	
	public ResourceParameter(Context context, String key, int resId) {
		this.context = context;
		this.key = key;
		this.resId = resId;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public String getTitle() {
		// Needs a non-null context and a valid resource id; subclasses with fixed titles override
		// this method.
		return context.getString(resId);
	}
	
	/**
	 * Ordinary case-sensitive String ordering of the two titles.
	 */
	public int compareLabel(ParameterValue another) {
		return getTitle().compareTo(another.getTitle());
	}
	
}
