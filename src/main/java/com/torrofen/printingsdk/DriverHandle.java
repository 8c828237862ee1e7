package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class describes a printer driver of the library.
 */
public class DriverHandle implements Parcelable {

	private String id;
	private String name;
	private String description;

	/**
	 * Initializes a new instance of the {@link DriverHandle} class.
	 * 
	 * @param id
	 *            The internal driver identifier.
	 * @param name
	 *            The driver name.
	 * @param description
	 *            The driver description.
	 */
	public DriverHandle(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Gets the internal driver identifier.
	 * 
	 * @return The internal driver identifier.
	 */
	public String getId() {
		return id;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<DriverHandle> CREATOR = new Parcelable.Creator<DriverHandle>() {

		public DriverHandle createFromParcel(Parcel in) {
			return new DriverHandle(in.readString(), in.readString(), in.readString());
		}

		public DriverHandle[] newArray(int size) {
			return new DriverHandle[size];
		}

	};

}
