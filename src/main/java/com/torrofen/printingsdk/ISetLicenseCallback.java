/*
 * Carries three license-activation callbacks (start, serverCheck, finish) across processes over
 * Android Binder. A caller wraps an IBinder with asInterface: in the same process it gets the Stub
 * implementation directly, otherwise a Proxy. Proxy methods write the interface token and any
 * argument into a Parcel and transact with a numbered code. Stub.onTransact checks the token,
 * decodes the argument and calls the matching abstract method on the implementation. Both sides
 * must agree on the codes, the descriptor and the argument layout.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition for a callback set license service.
 */
public interface ISetLicenseCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISetLicenseCallback {

		/**
		 * These codes are the wire contract: Proxy sends them and onTransact switches on them, so
		 * renumbering one side alone routes calls to the wrong method.
		 */
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_serverCheck = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 2;

		/**
		 * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
		 * so a parcel built for another interface is rejected.
		 */
		private static final String DESCRIPTOR = "com.torrofen.printingsdk.ISetLicenseCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISetLicenseCallback interface,
		 * generating a proxy if needed.
		 */
		public static ISetLicenseCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result means the binder lives in this process, so calls skip parceling
			// entirely.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISetLicenseCallback))) {
				return ((ISetLicenseCallback) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Standard Binder request for the interface name, answered without a token check.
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
					Result _arg0;
					// A leading int flags the argument: 0 means null, anything else means the
					// Result fields follow. This mirrors the Proxy side.
					if (0 != data.readInt()) {
						_arg0 = Result.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.finish(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes this interface does not know fall through to Binder's default handling.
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
					// Rethrows here any exception the remote side reported through its reply
					// parcel.
					_reply.readException();
				} finally {
					// Parcels come from a shared pool, so they are returned even when transact
					// throws.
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
					if ((result != null)) {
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

	/**
	 * Called when activation start.
	 * 
	 * @throws RemoteException
	 */
	public void start() throws RemoteException;

	/**
	 * Called when remote license validation running. Use it to make progress
	 * bar visible for the long-run operation.
	 * 
	 * @throws RemoteException
	 */
	public void serverCheck() throws RemoteException;

	/**
	 * Called when activation finished.
	 * 
	 * @param result
	 *            Operation result.
	 * @throws RemoteException
	 */
	public void finish(Result result) throws RemoteException;

}
