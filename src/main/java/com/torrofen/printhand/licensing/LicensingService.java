/*
 * Binder glue for the licensing service call. The proxy sends checkLicense to the remote service,
 * and the stub decodes the same call on the receiving side. Transaction 1 carries a long nonce,
 * the package name and the listener's binder. The stub turns that binder back into a
 * LicenseResultListener through the listener stub's asInterface, so the service can call back.
 */
package com.torrofen.printhand.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicensingService extends IInterface {

	public static abstract class LicensingServiceStub extends Binder implements LicensingService {

		public static LicensingService asInterface(IBinder binder) {

			if (binder == null) return null;
			IInterface inInterface = binder.queryLocalInterface("com.android.vending.licensing.ILicensingService");
			if (inInterface != null && inInterface instanceof LicensingService) {
				return (LicensingService) inInterface;
			} else {
				return new LicensingServiceProxy(binder);
			}

		}

		@Override
		public boolean onTransact(int code, Parcel parcel1, Parcel parcel2, int arg) throws RemoteException {

			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				parcel2.writeString("com.android.vending.licensing.ILicensingService");
				return true;

			case 1:
				parcel1.enforceInterface("com.android.vending.licensing.ILicensingService");
				// readLong, readString and readStrongBinder must follow the proxy's write order. A
				// null binder becomes a null listener.
				checkLicense(parcel1.readLong(), parcel1.readString(), LicenseResultListener.LicenseResultListenerStub.asInterface(parcel1.readStrongBinder()));
				return true;
			}
			return super.onTransact(code, parcel1, parcel2, arg);
		}

		private static class LicensingServiceProxy implements LicensingService {

			private IBinder remote;

			LicensingServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
					data.writeLong(nonce);
					data.writeString(packageName);
					// A null listener is sent as a null binder rather than failing.
					data.writeStrongBinder( listener != null ? listener.asBinder() : null);
					// One-way transaction: no reply parcel, and the call returns without waiting
					// for the license result.
					remote.transact(1, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

		}

	}

	public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException;

}
