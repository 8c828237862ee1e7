/*
 * Storage error that carries an AssetErrorCode along with the optional data map and cause passed
 * to AdobeCSDKException; the one-argument constructor leaves both of those null.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public final class AdobeAssetException
extends AdobeCSDKException
{
  private final AssetErrorCode errorCode;
  
  public AdobeAssetException(AssetErrorCode errorCode)
  {
    this(errorCode, null, null);
  }
  
  public AdobeAssetException(AssetErrorCode errorCode, HashMap<String, Object> data, Exception cause)
  {
    super(data, cause);
    this.errorCode = errorCode;
  }
  
  public AssetErrorCode getErrorCode()
  {
    return this.errorCode;
  }
}
