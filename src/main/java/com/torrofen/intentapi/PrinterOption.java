package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id and name of an option of the current printer, as the intent API hands it over.
 */
public class PrinterOption implements Parcelable {

	private final String id;
	private final String name;

	public PrinterOption(String id, String name) {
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

	public static final Parcelable.Creator<PrinterOption> CREATOR = new Parcelable.Creator<PrinterOption>() {

		public PrinterOption createFromParcel(Parcel in) {
			return new PrinterOption(in.readString(), in.readString());
		}

		public PrinterOption[] newArray(int size) {
			return new PrinterOption[size];
		}
	};
}
