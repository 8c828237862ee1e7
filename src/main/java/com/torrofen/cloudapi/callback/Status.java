package com.torrofen.cloudapi.callback;

/**
 * How a listing or download ended; onStatus is the last call a callback gets.
 */
public enum Status {
	OK, ERROR, CANCEL
}
