package com.torrofen.intentapi;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The page a printer prints on: paper size, printable area and resolutions.
 */
public interface IPrinterContext extends IInterface {

	Rect getImageArea() throws RemoteException;

	int getHResolution() throws RemoteException;

	int getPaperHeight() throws RemoteException;

	int getPaperWidth() throws RemoteException;

	int getVResolution() throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IPrinterContext {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterContext";

		static final int TRANSACTION_getImageArea = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getHResolution = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPaperHeight = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPaperWidth = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getVResolution = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPrinterContext asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrinterContext) {
				return (IPrinterContext) iin;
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
				case TRANSACTION_getImageArea: {
					data.enforceInterface(DESCRIPTOR);
					Rect _result = this.getImageArea();
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getHResolution: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getHResolution();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getPaperHeight: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getPaperHeight();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getPaperWidth: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getPaperWidth();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getVResolution: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getVResolution();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrinterContext {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public Rect getImageArea() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getImageArea, _data, _reply, 0);
					_reply.readException();
					Rect _result = _reply.readInt() != 0 ? Rect.CREATOR.createFromParcel(_reply) : null;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getHResolution() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getHResolution, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getPaperHeight() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getPaperHeight, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getPaperWidth() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getPaperWidth, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getVResolution() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getVResolution, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
