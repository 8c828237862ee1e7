package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of an intent API operation, with its detail type.
 */
public enum Result implements Parcelable {

	OK,

	CANCEL,

	DISCOVER_ERROR,

	PRINTING_ERROR,

	SETUP_ERROR,

	RENDERING_ERROR,

	SCAN_ERROR,

	LICENSE_ERROR;

	/**
	 * The type is stored on the enum constant itself, so setType on one Result value changes it
	 * for every holder of that constant.
	 */
	private ResultType type = ResultType.EMPTY;

	public void setType(ResultType type) {
		this.type = type;
	}

	/**
	 * OK always has the type OK.
	 */
	public ResultType getType() {
		return this == OK ? ResultType.OK : type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
		dest.writeString(getType().name());
		dest.writeString(getType().getMessage());
	}

	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {

		public Result createFromParcel(Parcel in) {
			Result result = Result.valueOf(in.readString());
			ResultType type = ResultType.valueOf(in.readString());
			type.setMessage(in.readString());
			result.setType(type);
			return result;
		}

		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
}
