/*
 * Holds a cloud entry's name, path and type and moves it between components as a Parcelable.
 * writeToParcel and the Parcel constructor use the same order: name, path, then type ordinal with
 * -1 for null. equals and hashCode both use all three fields.
 */
package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudFile implements Parcelable {

	/**
	 * Parcels store the ordinal, so reordering these constants changes how stored values read
	 * back.
	 */
	public static enum FileType {FILE, FOLDER, UNKNOWN};
	
	private String name;
	private String path;
	private FileType type;

	/**
	 * Leaves all fields null for subclasses to fill in.
	 */
	protected CloudFile() {
	};
	
	public CloudFile(String name, String path, FileType type) {
		this.name = name;
		this.path = path;
		this.type = type;
	}

	public CloudFile(Parcel in) {
		this.name = in.readString();
		this.path = in.readString();
		int typeInt = in.readInt();
		// -1 restores a null type; any other value indexes FileType.values().
		this.type = typeInt == -1 ? null : FileType.values()[typeInt];
	}

	/**
	 * Name of file/folder
	 * @return name of file/folder
	 */
	public String getName() {
		return name;
	}

	/**
	 * Full path of file/folder
	 * @return full path of file/folder
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return true if this CloudFile represents file
	 */
	public boolean isFile() {
		return type == FileType.FILE;
	}

	/**
	 * @return true if this CloudFile represents folder
	 */
	public boolean isFolder() {
		return type == FileType.FOLDER;
	}

	/**
	 * The Parcelable contract requires this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CloudFile> CREATOR = new Parcelable.Creator() {
		public CloudFile createFromParcel(Parcel in) {
			return new CloudFile(in);
		}

		public CloudFile[] newArray(int size) {
			return new CloudFile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof CloudFile) {
			CloudFile file = (CloudFile) o;
			// Calls name.equals and path.equals on this object, so its name and path must be
			// non-null; a null field on the other object simply gives false.
			equal = name.equals(file.name) && path.equals(file.path) && type == file.type;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Handles null fields, combining them with factor 31 so that equal objects give equal
		// hashes.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (path == null ? 0 : path.hashCode());
		result = 31 * result + (type == null ? 0 : type.hashCode());
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		// Must stay in step with the read order in the Parcel constructor.
		dest.writeInt(type == null ? -1 : type.ordinal());
	}
}
