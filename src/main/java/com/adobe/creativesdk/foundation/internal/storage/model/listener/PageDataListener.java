/*
 * Callback for one page-data request: onPageLoaded delivers the loaded model, and the inherited
 * failure and progress methods report errors and progress.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.listener;

import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.ProgressListener;
import com.adobe.creativesdk.foundation.FailureCallback;

public interface PageDataListener
extends FailureCallback<AdobeAssetException>, ProgressListener
{
  public abstract void onPageLoaded(AssetDataModel model);
}
