package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * A rendering option of a preview (orientation, margins, scale, font size, ...): an id, a label,
 * the labels of its values by index, and the index chosen. Parcelable, so the options travel to
 * the options screen and back.
 */
public class XOption implements Parcelable {

	private final String id;
	private final String name;
	private final SparseArray<String> values;
	private int index;

	/**
	 * The values are copied, so the caller may clear and reuse its array.
	 */
	public XOption(String id, String name, SparseArray<String> values) {
		this.id = id;
		this.name = name;
		this.values = values.clone();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SparseArray<String> getValues() {
		return values;
	}

	/**
	 * The index of the chosen value.
	 */
	public int getValue() {
		return index;
	}

	public void setValue(int index) {
		this.index = index;
	}

	/**
	 * The label of the chosen value.
	 */
	public String getSelectedValue() {
		return values.get(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			dest.writeInt(values.keyAt(i));
			dest.writeString(values.valueAt(i));
		}
		dest.writeInt(index);
	}

	public static final Parcelable.Creator<XOption> CREATOR = new Parcelable.Creator<XOption>() {

		public XOption createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			SparseArray<String> values = new SparseArray<String>();
			for (int n = in.readInt(); n > 0; n--) {
				int key = in.readInt();
				values.put(key, in.readString());
			}
			XOption option = new XOption(id, name, values);
			option.setValue(in.readInt());
			return option;
		}

		public XOption[] newArray(int size) {
			return new XOption[size];
		}
	};
}
