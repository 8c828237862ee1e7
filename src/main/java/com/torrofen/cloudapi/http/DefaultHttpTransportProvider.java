package com.torrofen.cloudapi.http;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Makes a new HttpUrlClient for each request. It has no state, so its parcel is empty.
 */
public class DefaultHttpTransportProvider implements IHttpTransportProvider {

	@Override
	public HttpClient2 createClient() {
		return new HttpUrlClient();
	}

	public static final Parcelable.Creator<DefaultHttpTransportProvider> CREATOR = new Parcelable.Creator<DefaultHttpTransportProvider>() {
		public DefaultHttpTransportProvider createFromParcel(Parcel in) {
			return new DefaultHttpTransportProvider();
		}

		public DefaultHttpTransportProvider[] newArray(int size) {
			return new DefaultHttpTransportProvider[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
