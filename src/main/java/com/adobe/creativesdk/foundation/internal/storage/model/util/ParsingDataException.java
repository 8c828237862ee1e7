/*
 * Checked exception that wraps an AdobeAssetException, so parsing code can throw a checked error
 * and callers can get the asset error back through getAssetException.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import com.adobe.creativesdk.foundation.storage.AdobeAssetException;

  public class ParsingDataException
  extends Exception
{
  private AdobeAssetException assetException;
  
  public ParsingDataException(AdobeAssetException assetException)
  {
    this.assetException = assetException;
  }
  
  public AdobeAssetException getAssetException()
  {
    return this.assetException;
  }
}
