/*
 * Single-method callback with a no-argument refresh, also inherited by StorageCallback.
 */
package com.adobe.creativesdk.foundation.storage;

public interface Refreshable {

	public void refresh();
}
