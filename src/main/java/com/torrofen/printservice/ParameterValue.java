package com.torrofen.printservice;

/**
 * One value of an option. Resource values name themselves by key and title, SANE values by value
 * and display value; each pair answers for the other, and the id is the key.
 */
public interface ParameterValue extends Comparable {

	default String getKey() {
		return getValue();
	}

	default String getTitle() {
		return getDisplayValue();
	}

	default String getValue() {
		return getKey();
	}

	default String getDisplayValue() {
		return getTitle();
	}

	default String getId() {
		return getKey();
	}

}
