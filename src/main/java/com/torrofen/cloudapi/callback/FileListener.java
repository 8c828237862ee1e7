package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.CloudFile;

/**
 * Gets each item of a folder listing, then the listing's status.
 */
public interface FileListener extends CloudCallback {

	void onFile(CloudFile file);
}
