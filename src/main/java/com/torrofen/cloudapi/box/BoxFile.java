/*
 * A CloudFile that also carries the Box item id, which the provider puts into API URLs. Parcel
 * support writes the id after the superclass fields and reads it back in the same order. equals
 * requires another BoxFile, superclass equality and an equal id.
 */
package com.torrofen.cloudapi.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;

public final class BoxFile extends CloudFile {
	
	public static final Parcelable.Creator<BoxFile> CREATOR = new Parcelable.Creator<BoxFile>() {
		public BoxFile createFromParcel(Parcel source) {
			return new BoxFile(source);
		}

		public BoxFile[] newArray(int size) {
			return new BoxFile[size];
		}
	};
	
	String itemId;
	
	protected BoxFile(Parcel source) {
		super(source);
		// Read after super(source) so the order matches writeToParcel.
		itemId = source.readString();
	}

	public BoxFile(String title, String path, FileType type, String itemId) {
		super(title, path, type);
		this.itemId = itemId;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BoxFile)) return false;
		BoxFile file = (BoxFile) o;
		return super.equals(o)
				&& file.itemId.equals(itemId);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(itemId);
	}
}
