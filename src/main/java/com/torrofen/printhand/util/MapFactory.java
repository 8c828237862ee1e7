package com.torrofen.printhand.util;

import java.util.HashMap;

/**
 * Makes the app's maps: a fresh, changeable HashMap under either name.
 */
public class MapFactory {

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> HashMap<K, V> newMap() {
		return new HashMap<K, V>();
	}
}
