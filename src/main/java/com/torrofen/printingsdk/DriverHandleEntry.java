package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The class describes an entry of the drivers tree: a folder of entries or a driver.
 */
public class DriverHandleEntry implements Parcelable {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_FOLDER = 1;

	public String name;
	public int type;
	public DriverHandle owner;
	public List<DriverHandleEntry> data = new ArrayList<DriverHandleEntry>();

	/**
	 * Initializes a new instance of the {@link DriverHandleEntry} class.
	 * 
	 * @param name
	 *            The entry name.
	 * @param isFolder
	 *            The flag defining whether the entry is a folder.
	 * @param owner
	 *            The driver of the entry, or null.
	 */
	public DriverHandleEntry(String name, boolean isFolder, DriverHandle owner) {
		this.name = name;
		this.type = isFolder ? TYPE_FOLDER : TYPE_FILE;
		this.owner = owner;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeParcelable(owner, 0);
		dest.writeTypedList(data);
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<DriverHandleEntry> CREATOR = new Parcelable.Creator<DriverHandleEntry>() {

		public DriverHandleEntry createFromParcel(Parcel in) {
			DriverHandleEntry entry = new DriverHandleEntry(in.readString(), in.readInt() == TYPE_FOLDER,
					(DriverHandle) in.readParcelable(DriverHandle.class.getClassLoader()));
			in.readTypedList(entry.data, DriverHandleEntry.CREATOR);
			return entry;
		}

		public DriverHandleEntry[] newArray(int size) {
			return new DriverHandleEntry[size];
		}

	};

}
