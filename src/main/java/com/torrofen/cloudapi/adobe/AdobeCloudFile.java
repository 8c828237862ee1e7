/*
 * Adapts a storage SDK asset to the library's CloudFile and keeps the asset so the provider can
 * cast it back for listing or downloading. Parcelling writes the CloudFile fields first, then a
 * length-prefixed byte array made with Java serialization, and the Parcel constructor reads them
 * back in that order. On reading, a serialized URI becomes a folder through AssetFolder.fromUri,
 * and a serialized AssetFile is used as it is.
 */
package com.torrofen.cloudapi.adobe;

import android.os.Parcel;
import android.os.Parcelable;

import com.adobe.creativesdk.foundation.storage.AssetBase;
import com.adobe.creativesdk.foundation.storage.AssetFile;
import com.adobe.creativesdk.foundation.storage.AssetFolder;
import com.torrofen.cloudapi.CloudFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;

public final class AdobeCloudFile extends CloudFile {
	
	/**
	 * Package-private so AdobeCloudProvider can cast it to AssetFolder or AssetFile; after
	 * unparcelling it is null when the bytes decode to neither.
	 */
	AssetBase asset;

	public AdobeCloudFile(AssetBase asset) {
		// The path is the URL-decoded href, so "a%20b" becomes "a b". The type is FILE for
		// AssetFile, FOLDER for AssetFolder, and UNKNOWN for any other asset.
		super(asset.getDisplayName(), 
				URLDecoder.decode(asset.getHref().toString()), 
				asset instanceof AssetFile ? FileType.FILE : asset instanceof AssetFolder ? FileType.FOLDER : FileType.UNKNOWN);
		this.asset = asset;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdobeCloudFile)) {
			return false;
		}
		
		AdobeCloudFile f = (AdobeCloudFile) o;
		
		// Both the base fields and the wrapped assets must match; any other CloudFile subclass
		// compares unequal.
		return super.equals(o) && asset.equals(f.asset);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		// folders are stored by their URI, files as serialized objects
		byte[] serialized = null;
		if (asset instanceof AssetFolder) {
			serialized = serialize(((AssetFolder) asset).getHref());
		} else if (asset instanceof AssetFile) {
			serialized = serialize(((AssetFile) asset));
		}
		// The length goes first because the Parcel constructor needs it to size the array before
		// readByteArray fills it.
		dest.writeInt(serialized.length);
		dest.writeByteArray(serialized);
	}
	
	protected AdobeCloudFile(Parcel in) {
		// Reads must follow writeToParcel's order: the CloudFile fields, then the length, then the
		// bytes.
		super(in);
		
		byte[] serialized = new byte[in.readInt()];
		in.readByteArray(serialized);
		asset = deserialize(serialized);
	}
	
	public static final Parcelable.Creator<AdobeCloudFile> CREATOR = new Parcelable.Creator<AdobeCloudFile>() {
		
		@Override
		public AdobeCloudFile createFromParcel(Parcel source) {
			return new AdobeCloudFile(source);
		}

		@Override
		public AdobeCloudFile[] newArray(int size) {
			return new AdobeCloudFile[size];
		}
        
	};
	
	/**
	 * On IOException the stack trace is printed and null is returned.
	 */
	private static byte[] serialize(Serializable asset) {
		byte[] serialized = null;
		
	    try {
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      ObjectOutput out = new ObjectOutputStream(bos);   
	      out.writeObject(asset);
	      serialized = bos.toByteArray();
	      out.close();
	      bos.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } 
	    
	    return serialized;
	}
	
	private static AssetBase deserialize(byte[] serialized) {
		Object o = null;
		
	    try {
	      ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
	      ObjectInput in = new ObjectInputStream(bis);
	      o = in.readObject(); 
	      bis.close();
	      in.close();
	    } catch (IOException | ClassNotFoundException e) {
	      e.printStackTrace();
	    } 
	    
	    // Anything other than an AssetFile or a URI, including the result of a failed read, yields
	    // null.
	    return o instanceof AssetFile ? (AssetFile)o : o instanceof URI ? AssetFolder.fromUri((URI)o) : null;
	}
	
}
