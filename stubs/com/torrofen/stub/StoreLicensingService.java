package com.torrofen.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.printhand.licensing.LicenseResultListener;
import com.torrofen.printhand.licensing.LicensingService;

/**
 * Stand-in for the app store's licensing service, which on a device is another app bound by the
 * action com.android.vending.licensing.ILicensingService. It holds no purchase: every check is
 * answered NOT_LICENSED (1). Tests register it for that action.
 */
public class StoreLicensingService extends Service {

	static final int NOT_LICENSED = 1;

	private final LicensingService.LicensingServiceStub binder = new LicensingService.LicensingServiceStub() {
		@Override
		public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException {
			listener.onLicenseResult(NOT_LICENSED, null, null);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
