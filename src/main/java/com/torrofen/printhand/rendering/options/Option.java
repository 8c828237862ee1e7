package com.torrofen.printhand.rendering.options;

import java.util.List;

/**
 * A document option of the second preview: its id and name, its values (ids) with their names,
 * and the value chosen.
 */
public class Option {

	private final String id;
	private final String name;
	private final List<String> values;
	private final List<String> valueNames;
	private int index;

	public Option(String id, String name, List<String> values, List<String> valueNames) {
		this.id = id;
		this.name = name;
		this.values = values;
		this.valueNames = valueNames;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}

	public String getValueAt(int position) {
		return values.get(position);
	}

	public String getValueNameAt(int position) {
		return valueNames.get(position);
	}

	public String getValue() {
		return values.get(index);
	}

	public String getValueName() {
		return valueNames.get(index);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
