package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class describes a transport type that a printer supports.
 */
public class TransportType implements Parcelable {

	private int type;
	private String name;

	/**
	 * Initializes a new instance of the {@link TransportType} class.
	 * 
	 * @param type
	 *            The transport type code.
	 * @param name
	 *            The transport name.
	 */
	public TransportType(int type, String name) {
		this.type = type;
		this.name = name;
	}

	/**
	 * Gets the transport type code.
	 * 
	 * @return The transport type code.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the transport name.
	 * 
	 * @return The transport name.
	 */
	public String getName() {
		return name;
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
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<TransportType> CREATOR = new Parcelable.Creator<TransportType>() {

		public TransportType createFromParcel(Parcel in) {
			return new TransportType(in.readInt(), in.readString());
		}

		public TransportType[] newArray(int size) {
			return new TransportType[size];
		}

	};

}
