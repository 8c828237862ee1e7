/*
 * Base activity that first runs the framework's onCreate and then, only when
 * GoodDynamicsHelper.isGoodDynamics() reports true, calls GoodDynamicsHelper.initGoodDynamics with
 * this activity and a listener for wipe, lock and authorize events.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrofen.printservice.security.GoodDynamicsHelper;

public abstract class BaseActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GoodDynamicsHelper.isGoodDynamics()) {
			GoodDynamicsHelper.initGoodDynamics(this, new GoodDynamicsHelper.GoodDynamicsListener() {
				@Override
				public void onWiped() {
				}
				
				@Override
				public void onLocked() {
					
				}
				
				@Override
				public void onAuthorized() {
					
				}
			});
		}
	}
	
}
