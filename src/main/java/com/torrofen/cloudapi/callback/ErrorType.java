package com.torrofen.cloudapi.callback;

/**
 * Kind of a failure reported to onError: AUTH, MANY_REQUESTS and SERVER are followed by a generic
 * ERROR for the same HTTP code.
 */
public enum ErrorType {
	ERROR, AUTH, MANY_REQUESTS, SERVER
}
