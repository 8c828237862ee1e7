package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class describes an entry found while browsing SMB servers: a workgroup, server, share or
 * printer.
 */
public class SmbFile implements Parcelable {

	private int type;
	private String name;
	private String path;
	private String server;

	/**
	 * Initializes a new instance of the {@link SmbFile} class.
	 * 
	 * @param type
	 *            The entry type.
	 * @param name
	 *            The entry name.
	 * @param path
	 *            The entry path.
	 * @param server
	 *            The server of the entry.
	 */
	public SmbFile(int type, String name, String path, String server) {
		this.type = type;
		this.name = name;
		this.path = path;
		this.server = server;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getServer() {
		return server;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(server);
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<SmbFile> CREATOR = new Parcelable.Creator<SmbFile>() {

		public SmbFile createFromParcel(Parcel in) {
			return new SmbFile(in.readInt(), in.readString(), in.readString(), in.readString());
		}

		public SmbFile[] newArray(int size) {
			return new SmbFile[size];
		}

	};

}
