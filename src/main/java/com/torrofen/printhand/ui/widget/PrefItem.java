package com.torrofen.printhand.ui.widget;

/**
 * A boolean preference on the dialog-prompts settings page: its title, key and default value.
 */
public class PrefItem {

	private final String title;
	private final String key;
	private final boolean defaultValue;

	public PrefItem(String title, String key, boolean defaultValue) {
		this.title = title;
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public boolean getDefaultValue() {
		return defaultValue;
	}
}
