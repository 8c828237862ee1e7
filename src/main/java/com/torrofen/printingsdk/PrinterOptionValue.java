package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class describes a value of a printer option.
 */
public class PrinterOptionValue implements Parcelable {

	private String id;
	private String name;

	/**
	 * Initializes a new instance of the {@link PrinterOptionValue} class.
	 * 
	 * @param id
	 *            The identifier of the value.
	 * @param name
	 *            The name of the value.
	 */
	public PrinterOptionValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Gets the identifier of the value.
	 * 
	 * @return The identifier of the value.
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
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<PrinterOptionValue> CREATOR = new Parcelable.Creator<PrinterOptionValue>() {

		public PrinterOptionValue createFromParcel(Parcel in) {
			return new PrinterOptionValue(in.readString(), in.readString());
		}

		public PrinterOptionValue[] newArray(int size) {
			return new PrinterOptionValue[size];
		}

	};

}
