package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Interface definition for a callback of the driver list.
 */
public interface IGetDriversListener extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IGetDriversListener {

		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 1;

		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IGetDriversListener";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IGetDriversListener interface, generating a proxy if needed.
		 */
		public static IGetDriversListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IGetDriversListener))) {
				return ((IGetDriversListener) iin);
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
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					List<DriverHandleEntry> _arg0 = data.createTypedArrayList(DriverHandleEntry.CREATOR);
					this.finish(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IGetDriversListener {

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

			public void finish(List<DriverHandleEntry> entries) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(entries);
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
	 * Called when the operation starts.
	 * 
	 * @throws RemoteException
	 */
	public void start() throws RemoteException;

	/**
	 * Called with the drivers tree.
	 * 
	 * @throws RemoteException
	 */
	public void finish(List<DriverHandleEntry> entries) throws RemoteException;

}
