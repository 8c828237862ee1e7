package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Interface for monitoring and steering a running SMB discovery.
 */
public interface IDiscoverSmb extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDiscoverSmb {

		static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_moveUp = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_move = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPathFilesName = IBinder.FIRST_CALL_TRANSACTION + 3;

		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmb";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDiscoverSmb interface, generating a proxy if needed.
		 */
		public static IDiscoverSmb asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDiscoverSmb))) {
				return ((IDiscoverSmb) iin);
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
				case TRANSACTION_login: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					this.login(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_moveUp: {
					data.enforceInterface(DESCRIPTOR);
					this.moveUp();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_move: {
					data.enforceInterface(DESCRIPTOR);
					SmbFile _arg0;
					if (0 != data.readInt()) {
						_arg0 = SmbFile.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					this.move(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getPathFilesName: {
					data.enforceInterface(DESCRIPTOR);
					List<String> _result = this.getPathFilesName();
					reply.writeNoException();
					reply.writeStringList(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDiscoverSmb {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void login(String userName, String password) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(userName);
					_data.writeString(password);
					remote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void moveUp() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_moveUp, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void move(SmbFile node) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((node != null)) {
						_data.writeInt(1);
						node.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_move, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<String> getPathFilesName() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<String> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getPathFilesName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createStringArrayList();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

	}

	/**
	 * Retries the current folder with the credentials given.
	 * 
	 * @throws RemoteException
	 */
	public void login(String userName, String password) throws RemoteException;

	/**
	 * Goes back to the parent folder.
	 * 
	 * @throws RemoteException
	 */
	public void moveUp() throws RemoteException;

	/**
	 * Opens the entry given.
	 * 
	 * @throws RemoteException
	 */
	public void move(SmbFile node) throws RemoteException;

	/**
	 * Gets the names of the folders on the current path.
	 * 
	 * @throws RemoteException
	 */
	public List<String> getPathFilesName() throws RemoteException;

}
