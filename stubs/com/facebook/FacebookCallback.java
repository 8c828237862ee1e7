/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. The outcome of a sign-in.
 */
package com.facebook;

public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
