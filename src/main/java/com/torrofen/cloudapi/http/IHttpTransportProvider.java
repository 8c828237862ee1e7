package com.torrofen.cloudapi.http;

import android.os.Parcelable;

/**
 * Makes the HTTP clients of the services. Parcelable, so AuthActivity gets it in the
 * "transport_provider" extra.
 */
public interface IHttpTransportProvider extends Parcelable {

	HttpClient2 createClient();
}
