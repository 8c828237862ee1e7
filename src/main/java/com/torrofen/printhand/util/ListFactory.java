package com.torrofen.printhand.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Makes the app's lists. Every list is a fresh, changeable ArrayList, whichever name is called.
 */
public class ListFactory {

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> newList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> createList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> create() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> listOf(T[] items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> ArrayList<T> asArrayList(T[] items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
