package com.torrofen.printservice;

import android.content.Intent;

/**
 * Follows a cloud printer discovery; sanitize turns a stored refresh token into an access token,
 * onIntent hands on the account authorization the user must confirm.
 */
public interface CloudListener extends PrinterCallback {

	String sanitize(String token);

	void onIntent(Intent intent);

}
