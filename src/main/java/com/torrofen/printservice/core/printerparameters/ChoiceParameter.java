/*
 * A named printer option that holds a list of resource-backed values, one selected value, one
 * default value and a lock flag. Values are added with addValue, then setDefaultValue marks one as
 * both default and selected. setSelectedValue later changes the selection and the lock, but only
 * to values already in the list. copy builds a new option from the same value objects and replays
 * the default and the selection.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChoiceParameter implements PrinterOption2 {

	private String id;
	/**
	 * String resource id for the option's label, turned into text by getName through the context.
	 */
	private int name;
	private List<ParameterValue> values;
	private Context context;
	private ResourceParameter selectedValue;
	private ResourceParameter defaultValue;
	private boolean locked;
	private boolean multiValued;

	@Override
	public ParameterValue getValue(){
		return getSelectedValue();
	}
	
	public ChoiceParameter(Context context, String name, int label, boolean multiValued) {
		this.context = context;
		id = name;
		this.name = label;
		values = new ArrayList<ParameterValue>();
		this.multiValued = multiValued;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return context.getString(name);
	}
	
	@Override
	public List<ParameterValue> getValuesList() {
		// Sorts the backing list in place and returns that same list, so the new order stays for
		// every later caller.
		Collections.sort(values);
		return values;
	}
	
	public void addValue(ResourceParameter value) {
		values.add(value);
	}
	
	/**
	 * A value not found by contains leaves default and selection unchanged and reports the id, the
	 * key and every listed key, for example "paper|a5 listValues:|a4|letter|". The returned
	 * multiValued flag does not depend on whether the value was accepted.
	 */
	public boolean setDefaultValue(ParameterValue value) {
		if (values.contains(value)) {
			defaultValue = (ResourceParameter) value;
			selectedValue = (ResourceParameter) value;
		}
		else {
			String listValues = "|";
			for (ParameterValue listed : values){
				listValues = listValues + (listed==null? "null":listed.getKey()) + "|";
			}
			
			PrinterManager.reportErrorWithMessage(
					new Exception("setDefaultValue"),
					id + "|" + (value == null?"value null":value.getKey()) +" listValues:" + listValues);
		}
		
		return multiValued;
	}
	
	public ResourceParameter getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * Null throws at once. A value not in the list is ignored and also leaves the lock flag
	 * unchanged.
	 */
	public boolean setSelectedValue(ParameterValue value, boolean locked) {
		if (value == null) {
			throw new NullPointerException();
		}

		if (values.contains(value)) {
			selectedValue = (ResourceParameter) value;
			this.locked = locked;
		}
		return multiValued;
	}
	
	public ResourceParameter getSelectedValue() {
		return selectedValue;
	}
	
	public void sortValues() {
		Collections.sort(values);
	}

	/**
	 * The copy shares the value objects. A null selection makes setSelectedValue throw, which is
	 * caught and reported, so a copy is still returned.
	 */
	public ChoiceParameter copy() {
		ChoiceParameter other = new ChoiceParameter(context, id, name, multiValued);
		for (ParameterValue value: values) {
			other.addValue((ResourceParameter) value);
		}
		try {
			other.setDefaultValue(defaultValue);
			other.setSelectedValue(selectedValue, locked);
		} catch (Exception e) {
			PrinterManager.reportErrorWithMessage(e, id + "|" + (selectedValue==null?"value null":selectedValue.getKey()));
			e.printStackTrace();
		}
		return other;
	}
	
	public boolean isLocked() {
		return locked;
	}

}
