package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id and name of a value of a printer option, as the intent API hands it over.
 */
public class PrinterOptionValue implements Parcelable {

	private final String id;
	private final String name;

	public PrinterOptionValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<PrinterOptionValue> CREATOR = new Parcelable.Creator<PrinterOptionValue>() {

		public PrinterOptionValue createFromParcel(Parcel in) {
			return new PrinterOptionValue(in.readString(), in.readString());
		}

		public PrinterOptionValue[] newArray(int size) {
			return new PrinterOptionValue[size];
		}
	};
}
