/*
 * Stand-in for the Facebook SDK (it can't be had: its packages need repositories this build
 * can't reach), under the names its callers use. The sign-in button: a click signs in
 * through LoginManager, or out when signed in.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccessToken.getCurrentAccessToken() == null) {
					LoginManager.getInstance().logIn();
				} else {
					LoginManager.getInstance().logOut();
				}
			}
		});
	}
}
