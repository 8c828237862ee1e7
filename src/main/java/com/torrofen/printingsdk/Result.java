package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class indicates type of operation with printing facility.
 */
public enum Result implements Parcelable {

	/** The successfully finished operation. */
	OK,

	/** The operation is cancelled. */
	CANCEL,

	/** Searching printers finished with error. */
	DISCOVER_ERROR,

	/** The printing operation is finished with error. */
	PRINTING_ERROR,

	/** The printer installation is finished with error. */
	SETUP_ERROR,

	/** The errors during the library activation. */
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
	 * Gets the operation result type.
	 * 
	 * @return The operation result type.
	 */
	public ResultType getType() {
		ResultType newType;
		// OK always reports ResultType.OK, whatever setType stored.
		switch (this) {
			case OK:
				newType = ResultType.OK;
				break;
			default:
				newType = type;
		}
		return newType;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Three strings in order: constant name, type name, message; both readers expect this
		// layout.
		dest.writeString(name());
		dest.writeString(getType().name());
		dest.writeString(getType().getMessage());
	}

	/** Implementation of readFromParcel Parcelable method. */
	public void readFromParcel(Parcel in) {
		// the enum name is skipped
		in.readString();
		// valueOf throws IllegalArgumentException for an unknown name; setMessage changes the
		// shared ResultType constant.
		ResultType resultType = ResultType.valueOf(in.readString());
		resultType.setMessage(in.readString());
		setType(resultType);
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {

		public Result createFromParcel(Parcel in) {
			return createResult(in);
		}

		public Result[] newArray(int size) {
			return newResultArray(size);
		}

		public Result createResult(Parcel in) {
			String resultEnumName = in.readString();
			// valueOf returns the shared constant, so setType below updates it for all holders
			// rather than a new object.
			Result result = Result.valueOf(resultEnumName);
			ResultType type = ResultType.valueOf(in.readString());
			type.setMessage(in.readString());
			result.setType(type);
			return result;
		}

		public Result[] newResultArray(int size) {
			return new Result[size];
		}

	};

}
