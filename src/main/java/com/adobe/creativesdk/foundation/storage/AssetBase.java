/*
 * Base for cloud asset references. It holds identity, name, location and dates, and finds the
 * storage service through the CloudService inherited from CloudReference. Equality depends only on
 * assetId.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudService;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudServiceManager;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudServiceType;
import com.adobe.creativesdk.foundation.internal.storage.cloud.CloudReference;
import com.adobe.creativesdk.foundation.internal.storage.model.listener.StorageService;

import java.net.URI;
import java.util.Date;

public class AssetBase
  extends CloudReference
{
  protected String assetId;
  protected Date createdDate;
  protected String displayName;
  protected String entryPath;
  protected URI href;
  protected Date modifiedDate;
  protected URI parentHref;
  
  protected AssetBase()
  {
    // Every asset starts on the default cloud; setCloudService can replace it.
    this.cloud = CloudServiceManager.getInstance().getDefaultCloud();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    boolean equal = false;
    if (obj != null)
    {
      if (obj == this) {
        equal = true;
      } else if ((obj instanceof AssetBase)) {
        // When assetId is null the asset equals only itself. Otherwise any AssetBase with the same
        // id is equal, whatever its subclass.
        if (this.assetId != null) {
          equal = this.assetId.equals(((AssetBase)obj).getAssetId());
        }
      }
    }
    return equal;
  }
  
  public String getAssetId()
  {
    return this.assetId;
  }
  
  public String getDisplayName()
  {
    return this.displayName;
  }
  
  public URI getHref()
  {
    return this.href;
  }
  
  @Override
  public int hashCode()
  {
    // With assertions enabled this throws AssertionError. Otherwise every instance returns 42,
    // which stays consistent with equals.
    assert (false) : "hashCode not designed";
    return 42;
  }
  
  protected void setCloudService(CloudService cloudService)
  {
    this.cloud = cloudService;
  }
  
  protected StorageService getStorageService()
  {
    StorageService storageService = null;
    if (this.cloud != null) {
      // Returns null when no cloud is set, so callers must check the result before using it.
      storageService = (StorageService)this.cloud.getServiceForType(CloudServiceType.AdobeCloudServiceTypeStorage);
    }
    return storageService;
  }
}
