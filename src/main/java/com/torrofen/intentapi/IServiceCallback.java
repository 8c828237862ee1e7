package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Questions and notices of the document renderer to the app that asked for a rendering.
 */
public interface IServiceCallback extends IInterface {

	void onFileOpen(int page, int opened) throws RemoteException;

	String onPasswordRequired() throws RemoteException;

	/**
	 * True lets the missing library packs install.
	 */
	boolean onRenderLibraryCheck(boolean renderMissing, boolean fontsMissing) throws RemoteException;

	void onInstalled() throws RemoteException;

	void onLibraryDownload(int percent) throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IServiceCallback {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IServiceCallback";

		static final int TRANSACTION_onFileOpen = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onPasswordRequired = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onRenderLibraryCheck = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onInstalled = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onLibraryDownload = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IServiceCallback) {
				return (IServiceCallback) iin;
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
				case TRANSACTION_onFileOpen: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					this.onFileOpen(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onPasswordRequired: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.onPasswordRequired();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_onRenderLibraryCheck: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = data.readInt() != 0;
					boolean _arg1 = data.readInt() != 0;
					boolean _result = this.onRenderLibraryCheck(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_onInstalled: {
					data.enforceInterface(DESCRIPTOR);
					this.onInstalled();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onLibraryDownload: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					this.onLibraryDownload(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IServiceCallback {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void onFileOpen(int page, int opened) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					_data.writeInt(opened);
					remote.transact(Stub.TRANSACTION_onFileOpen, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String onPasswordRequired() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_onPasswordRequired, _data, _reply, 0);
					_reply.readException();
					String _result = _reply.readString();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean onRenderLibraryCheck(boolean renderMissing, boolean fontsMissing) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(renderMissing ? 1 : 0);
					_data.writeInt(fontsMissing ? 1 : 0);
					remote.transact(Stub.TRANSACTION_onRenderLibraryCheck, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onInstalled() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_onInstalled, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onLibraryDownload(int percent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(percent);
					remote.transact(Stub.TRANSACTION_onLibraryDownload, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
