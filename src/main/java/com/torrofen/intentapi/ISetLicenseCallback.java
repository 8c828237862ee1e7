package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of a licence activation.
 */
public interface ISetLicenseCallback extends IInterface {

	void start() throws RemoteException;

	/**
	 * The licence server is being asked: a long step.
	 */
	void serverCheck() throws RemoteException;

	void finish(Result result) throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements ISetLicenseCallback {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.ISetLicenseCallback";

		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_serverCheck = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISetLicenseCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISetLicenseCallback) {
				return (ISetLicenseCallback) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_serverCheck: {
					data.enforceInterface(DESCRIPTOR);
					this.serverCheck();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result _arg0 = data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null;
					this.finish(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISetLicenseCallback {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void serverCheck() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_serverCheck, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void finish(Result result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (result != null) {
						_data.writeInt(1);
						result.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
