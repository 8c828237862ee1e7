package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.FailureCallback;
import com.adobe.creativesdk.foundation.SuccessCallback;

/**
 * Combined success, failure, refresh and progress callback.
 */
public interface StorageCallback<T, ET> extends SuccessCallback<T>, FailureCallback<ET>, Refreshable, ProgressListener {
		
}
