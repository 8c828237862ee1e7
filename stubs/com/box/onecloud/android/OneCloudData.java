/*
 * Stand-in for Box OneCloud's shared-file handle (the OneCloud SDK can't be had), under the
 * names its callers use: a file another app hands over in the "one_cloud_data" extra, here a
 * local file named by its path.
 */
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OneCloudData implements Parcelable {

	private final String path;

	public OneCloudData(String path) {
		this.path = path;
	}

	/** The file's name. */
	public String a() {
		return new File(path).getName();
	}

	/** The file's length in bytes. */
	public long b() {
		return new File(path).length();
	}

	/** The file's content. */
	public InputStream d() throws IOException {
		return new FileInputStream(path);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
	}

	public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>() {
		public OneCloudData createFromParcel(Parcel in) {
			return new OneCloudData(in.readString());
		}

		public OneCloudData[] newArray(int size) {
			return new OneCloudData[size];
		}
	};
}
