package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Interface definition for a callback of the SMB printer discovery.
 */
public interface IDiscoverSmbListener extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDiscoverSmbListener {

		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_printerFound = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_smbFilesFound = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_showAuthorization = IBinder.FIRST_CALL_TRANSACTION + 4;

		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmbListener";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDiscoverSmbListener interface, generating a proxy if needed.
		 */
		public static IDiscoverSmbListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDiscoverSmbListener))) {
				return ((IDiscoverSmbListener) iin);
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
					Result _arg0;
					if (0 != data.readInt()) {
						_arg0 = Result.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.finish(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_printerFound: {
					data.enforceInterface(DESCRIPTOR);
					List<Printer> _arg0 = data.createTypedArrayList(Printer.CREATOR);
					this.printerFound(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_smbFilesFound: {
					data.enforceInterface(DESCRIPTOR);
					List<SmbFile> _arg0 = data.createTypedArrayList(SmbFile.CREATOR);
					this.smbFilesFound(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_showAuthorization: {
					data.enforceInterface(DESCRIPTOR);
					this.showAuthorization();
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDiscoverSmbListener {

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

			public void printerFound(List<Printer> printers) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(printers);
					remote.transact(Stub.TRANSACTION_printerFound, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void smbFilesFound(List<SmbFile> files) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(files);
					remote.transact(Stub.TRANSACTION_smbFilesFound, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void showAuthorization() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_showAuthorization, _data, _reply, 0);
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
	 * Called when the operation finishes, with its result.
	 * 
	 * @throws RemoteException
	 */
	public void finish(Result result) throws RemoteException;

	/**
	 * Called with the printers found so far.
	 * 
	 * @throws RemoteException
	 */
	public void printerFound(List<Printer> printers) throws RemoteException;

	/**
	 * Called with the entries of the current SMB folder.
	 * 
	 * @throws RemoteException
	 */
	public void smbFilesFound(List<SmbFile> files) throws RemoteException;

	/**
	 * Called when the SMB server asks for a user name and password.
	 * 
	 * @throws RemoteException
	 */
	public void showAuthorization() throws RemoteException;

}
