/*
 * Binder glue for the licensing result callback: a one-method interface, a Stub that a local
 * object extends to receive calls, and a Proxy that marshals calls to a remote binder. Both sides
 * use transaction code 1 and the same descriptor, and write and read an int and two strings in the
 * same order. Changing the order or the descriptor on one side breaks the other. Calls are
 * one-way, so the caller neither waits for nor receives a reply.
 */
package com.torrofen.printhand.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseResultListener extends IInterface {

	public static abstract class LicenseResultListenerStub extends Binder implements LicenseResultListener {

		public LicenseResultListenerStub() {
			// Registering the descriptor lets queryLocalInterface return this object in-process,
			// so asInterface skips the proxy.
			this.attachInterface(this, "com.android.vending.licensing.ILicenseResultListener");
		}

		public static LicenseResultListener asInterface(IBinder binder) {

			if (binder == null) return null;
			IInterface iInterface = binder.queryLocalInterface("com.android.vending.licensing.ILicenseResultListener");
			if (iInterface != null && iInterface instanceof LicenseResultListener) {
				return (LicenseResultListener) iInterface;
			} else {
				return new LicenseResultListenerProxy(binder);
			}
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel parcel1, Parcel parcel2, int arg) throws RemoteException {

			switch (code) {

			// The descriptor is answered so a remote side can check which interface this binder
			// implements.
			case IBinder.INTERFACE_TRANSACTION:
				parcel2.writeString("com.android.vending.licensing.ILicenseResultListener");
				return true;

			case 1:
				// enforceInterface throws SecurityException if the token written by the sender
				// differs.
				parcel1.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
				// The read order matches the proxy's write order. The reply parcel is left
				// untouched because the call is one-way.
				onLicenseResult(parcel1.readInt(), parcel1.readString(), parcel1.readString());
				return true;
			}

			// Any other code is passed to Binder's default handling.
			return super.onTransact(code, parcel1, parcel2, arg);

		}

		private static class LicenseResultListenerProxy implements LicenseResultListener {

			private IBinder remote;

			LicenseResultListenerProxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void onLicenseResult(int response, String signedData, String signature) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
					data.writeInt(response);
					data.writeString(signedData);
					data.writeString(signature);
					// FLAG_ONEWAY with a null reply parcel returns without waiting for the callee.
					remote.transact(1, data, null, FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to the pool even if transact throws.
					data.recycle();
				}
			}

		}

	}

	public void onLicenseResult(int response, String signedData, String signature) throws RemoteException;

}
