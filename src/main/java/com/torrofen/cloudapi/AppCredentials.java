package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The client id and secret a service issued to this app. Parcelable, so it travels to
 * AuthActivity in the "credentials" extra.
 */
public class AppCredentials implements Parcelable {

	private final String clientId;
	private final String clientSecret;

	public AppCredentials(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public static final Parcelable.Creator<AppCredentials> CREATOR = new Parcelable.Creator<AppCredentials>() {
		public AppCredentials createFromParcel(Parcel in) {
			return new AppCredentials(in.readString(), in.readString());
		}

		public AppCredentials[] newArray(int size) {
			return new AppCredentials[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clientId);
		dest.writeString(clientSecret);
	}
}
