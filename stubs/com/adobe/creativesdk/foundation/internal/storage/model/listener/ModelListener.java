/* Stand-in for the Adobe Creative SDK's folder page callback (the SDK can't be had). */
package com.adobe.creativesdk.foundation.internal.storage.model.listener;

import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;

public interface ModelListener {

	void onSuccess(AssetLinkModel data);

	void onError(Object error);
}
