package com.torrofen.printservice;

import android.content.Intent;

/**
 * Follows a cloud printer discovery; getAccessToken turns a stored refresh token into an access
 * token, onIntent hands on the account authorization the user must confirm.
 */
public interface CloudListener extends PrinterCallback {

	String getAccessToken(String token);

	void onIntent(Intent intent);

}
