package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/***
 * Interface definition for a callback set up printer service.
 */
public interface ISetupPrinterListener extends IInterface {

	/**
	 * Codes, descriptor and parcel layout here must match the remote side of this listener
	 * exactly.
	 */
	public static abstract class Stub extends Binder implements ISetupPrinterListener {

		/**
		 * Offsets are positional; reordering or inserting a code shifts every call after it.
		 */
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_libraryPackInstallationProcess = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 2;

		/**
		 * Written by Proxy as the interface token and checked by enforceInterface on each incoming
		 * call.
		 */
		private static final String DESCRIPTOR = "com.torrofen.printingsdk.ISetupPrinterListener";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Lets queryLocalInterface return this object so same-process callers skip the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISetupPrinterListener interface,
		 * generating a proxy if needed.
		 */
		public static ISetupPrinterListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local stub is returned as is; any other binder is wrapped in a Proxy that parcels
			// each call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISetupPrinterListener))) {
				return ((ISetupPrinterListener) iin);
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
				case TRANSACTION_libraryPackInstallationProcess: {
					data.enforceInterface(DESCRIPTOR);
					// The percent is passed through as a plain int; neither side enforces a range.
					int _arg0 = data.readInt();
					this.libraryPackInstallationProcess(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result _arg0;
					// 0 means a null Result; any other value means a Result follows, as written by
					// Proxy.finish.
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
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISetupPrinterListener {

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
					// Runs even when transact or readException throws, so parcels are never
					// leaked.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void libraryPackInstallationProcess(int percent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written right after the token to match the single readInt in onTransact.
					_data.writeInt(percent);
					remote.transact(Stub.TRANSACTION_libraryPackInstallationProcess, _data, _reply, 0);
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
					// The flag precedes the Result so the receiver can tell null from a value.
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

	/***
	 * Called when printer setup started.
	 * 
	 * @throws RemoteException
	 *             The object of this exception is not important for the
	 *             implementation of the interface and its methods.
	 */
	public void start() throws RemoteException;

	/***
	 * Called when the library was installing.
	 * 
	 * @param percent
	 *            Install progress.
	 * @throws RemoteException
	 *             The object of this exception is not important for the
	 *             implementation of the interface and its methods.
	 */
	public void libraryPackInstallationProcess(int percent) throws RemoteException;

	/***
	 * Called when setup finished.
	 * 
	 * @param result
	 *            Operation result.
	 * @throws RemoteException
	 *             See throws description for the {@link #start}.
	 */
	public void finish(Result result) throws RemoteException;

}
