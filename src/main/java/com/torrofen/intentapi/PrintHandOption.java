package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A rendering option of the app (for files or for images): its id, name, the values it offers and
 * the value chosen.
 */
public class PrintHandOption implements Parcelable {

	private final String id;
	private final String name;
	private final List<String> values;
	private final String value;

	public PrintHandOption(String id, String name, String[] values, String value) {
		this.id = id;
		this.name = name;
		this.values = new ArrayList<String>(Arrays.asList(values));
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getValuesList() {
		return values;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeStringList(values);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<PrintHandOption> CREATOR = new Parcelable.Creator<PrintHandOption>() {

		public PrintHandOption createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			List<String> values = in.createStringArrayList();
			return new PrintHandOption(id, name, values.toArray(new String[values.size()]), in.readString());
		}

		public PrintHandOption[] newArray(int size) {
			return new PrintHandOption[size];
		}
	};
}
