/*
 * File asset that fills its fields from an AssetDataModel listing entry, loads the file's data
 * page by page through the storage service, and serialises its descriptive fields through
 * Externalizable. loadPage builds a PageDataListener that turns service events into
 * StorageCallback calls and stores the returned RequestHandle in pendingRequest. cancelRequest
 * hands that handle back to the service, and onPageLoaded clears it. writeExternal writes neither
 * fileModel nor pendingRequest, so getFileModel rebuilds the model from href when it is missing.
 */
package com.adobe.creativesdk.foundation.storage;

import android.util.Log;

import com.adobe.creativesdk.foundation.internal.network.RequestHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.listener.PageDataListener;
import com.adobe.creativesdk.foundation.internal.storage.model.listener.StorageService;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;
import com.adobe.creativesdk.foundation.internal.storage.model.util.DateParser;
import com.adobe.creativesdk.foundation.internal.utils.logging.CsdkLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.LogLevel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetFile
  extends AssetBase
  implements Externalizable
{
  protected static final ImageSize PREVIEW_SIZE = new ImageSize(250.0F, 250.0F);
  protected String eTag;
  /**
   * Model used for data requests: either the listing entry given to the constructor, or one
   * rebuilt by getFileModel.
   */
  protected transient AssetDataModel fileModel;
  protected int revision;
  protected long size;
  protected JSONObject metadata;
  protected String mimeType;
  /**
   * Handle of the most recent request started by loadPage; it is null before any request and again
   * after a page has loaded.
   */
  protected transient RequestHandle pendingRequest;
  protected boolean dirty;
  
  protected AssetFile()
  {
    this.dirty = false;
  }
  
  /**
   * Both arguments are dereferenced, so neither may be null; the parent link comes from linkModel
   * rather than from the data model.
   */
  protected AssetFile(AssetDataModel dataModel, AssetLinkModel linkModel)
  {
    this.fileModel = dataModel;
    this.assetId = dataModel.assetId;
    this.href = dataModel.href;
    this.entryPath = dataModel.path;
    this.displayName = dataModel.name;
    this.cloud = dataModel.getCloud();
    this.parentHref = linkModel.assetUri;
    this.createdDate = DateParser.parseDate(dataModel.created);
    this.modifiedDate = DateParser.parseDate(dataModel.modified);
    this.mimeType = dataModel.type;
    this.dirty = false;
    /* For Adobe file+json entries the real type is stored in the metadata. */
    if ((this.mimeType != null) && (this.mimeType.startsWith("application/vnd.adobe.file+json")) && (dataModel.getMetadata().has("content-type")))
    {
      // Example: "application/vnd.adobe.file+json; charset=x" is logged as carrying extra
      // information, then replaced by the content-type from the metadata.
      if (!this.mimeType.equals("application/vnd.adobe.file+json")) {
        CsdkLogger.log(LogLevel.WARN, "AdobeAssetFile", "Ignoring additional information in type: " + this.mimeType);
      }
      try
      {
        this.mimeType = dataModel.getMetadata().getString("content-type");
      }
      catch (JSONException e)
      {
        // If the content-type cannot be read as a string, mimeType keeps the file+json value.
        e.printStackTrace();
      }
    }
    // size stays 0 when the model reports no size.
    if (dataModel.getSize() != null) {
      this.size = dataModel.getSize().longValue();
    }
    this.eTag = dataModel.getEtag();
    this.metadata = dataModel.getMetadata();
  }
  
  protected AssetDataModel getFileModel()
  {
    if (this.fileModel == null)
    {
      // The rebuilt model restores only name, path, id and etag from this object's fields; other
      // listing details are not brought back.
      this.fileModel = AssetDataModel.fromHref(this.href);
      this.fileModel.name = this.displayName;
      this.fileModel.path = this.entryPath;
      this.fileModel.assetId = this.assetId;
      this.fileModel.setEtag(this.eTag);
    }
    return this.fileModel;
  }
  
  public void cancelRequest()
  {
    StorageService storageService = getStorageService();
    if (storageService != null) {
      // Only the latest handle is kept, so an earlier page request still running when loadPage was
      // called again cannot be cancelled here.
      storageService.cancelRequest(this.pendingRequest);
    }
  }
  
  public void loadFirstPage(URI uri, StorageCallback<Boolean, AdobeAssetException> callback)
  {
    // Page 0 is treated as the first page.
    loadPage(uri, 0, callback);
  }
  
  public void loadPage(URI uri, final int page, final StorageCallback<Boolean, AdobeAssetException> callback)
  {
    PageDataListener listener = new PageDataListener()
    {
      @Override
      public void onError(AdobeAssetException exception)
      {
        // A cancellation goes to onCancellation instead of onError. pendingRequest keeps its
        // handle after an error or cancellation; only onPageLoaded clears it.
        if ((exception != null) && (exception.getErrorCode() == AssetErrorCode.AdobeAssetErrorCancelled))
        {
          String message = "Data Request for page " + page + " in " + AssetFile.this.href + "has been cancelled";
          CsdkLogger.log(LogLevel.INFO, "AssetFile.getPage", message);
          callback.onCancellation();
          return;
        }
        // A null exception leads to no callback at all.
        if (exception != null)
        {
          String message = "Data Request for page " + page + " in " + AssetFile.this.href + "ended in error";
          CsdkLogger.log(LogLevel.INFO, "AssetFile.getPage", message, exception);
          callback.onError(exception);
        }
      }
      
      @Override
      public void onPageLoaded(AssetDataModel model)
      {
        AssetFile.this.pendingRequest = null;
        // The handle is cleared even for a null model, but in that case the callback gets no
        // completion.
        if (model != null) {
          callback.onCompletion(Boolean.valueOf(true));
        }
      }
      
      @Override
      public void onProgress(double progress)
      {
        callback.onProgress(progress);
      }
    };
    StorageService storageService = getStorageService();
    if (storageService != null) {
      // The page index appears only in log messages; the data fetched depends on uri.getPath().
      // With no storage service nothing is requested and the callback is never called.
      this.pendingRequest = storageService.getData(getFileModel(), listener, uri.getPath());
    }
  }
  
  @Override
  @Deprecated
  public void readExternal(ObjectInput input)
    throws ClassNotFoundException
  {
    try
    {
      // Fields must be read in exactly the order writeExternal writes them. A mismatched type
      // throws ClassCastException, and ClassNotFoundException from readObject is passed on.
      this.assetId = ((String)input.readObject());
      this.href = ((URI)input.readObject());
      this.parentHref = ((URI)input.readObject());
      this.entryPath = ((String)input.readObject());
      this.displayName = ((String)input.readObject());
      this.createdDate = ((Date)input.readObject());
      this.modifiedDate = ((Date)input.readObject());
      this.mimeType = ((String)input.readObject());
      this.eTag = ((String)input.readObject());
      this.size = input.readLong();
      this.revision = input.readInt();
      // Null when the writer had no metadata, in which case metadata is left as it was.
      String metadataString = (String)input.readObject();
      if (metadataString != null) {
        try
        {
          this.metadata = new JSONObject(metadataString);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      return;
    }
    catch (IOException e)
    {
      // Fields read before the IOException keep their new values, the rest keep their old ones,
      // and no exception reaches the caller.
      Log.d("Parcel Adobe", " " + e);
    }
  }
  
  @Override
  @Deprecated
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    try
    {
      output.writeObject(this.assetId);
      output.writeObject(this.href);
      output.writeObject(this.parentHref);
      output.writeObject(this.entryPath);
      output.writeObject(this.displayName);
      output.writeObject(this.createdDate);
      output.writeObject(this.modifiedDate);
      output.writeObject(this.mimeType);
      output.writeObject(this.eTag);
      output.writeLong(this.size);
      output.writeInt(this.revision);
      /* Always written so that readExternal finds the same number of objects. */
      output.writeObject(this.metadata != null ? this.metadata.toString() : null);
      return;
    }
    catch (IOException e)
    {
      Log.d("Parcel Adobe", "" + e);
      // Unlike readExternal, a write failure is rethrown after it is logged.
      throw e;
    }
  }
  
  public long getSize()
  {
    return this.size;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // instanceof also rejects null, and any AssetBase that is not an AssetFile, before the id
    // comparison in AssetBase runs.
    if ((obj instanceof AssetFile)) {
      return super.equals(obj);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
