package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A print job whose pages the calling app renders, a part of a page at a time.
 */
public interface IJob extends IInterface {

	int getTotalPages() throws RemoteException;

	Bitmap renderPageFragment(int page, Rect part) throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IJob {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IJob";

		static final int TRANSACTION_getTotalPages = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_renderPageFragment = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IJob asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IJob) {
				return (IJob) iin;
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
				case TRANSACTION_getTotalPages: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getTotalPages();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_renderPageFragment: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Rect _arg1 = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
					Bitmap _result = this.renderPageFragment(_arg0, _arg1);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IJob {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public int getTotalPages() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getTotalPages, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public Bitmap renderPageFragment(int page, Rect part) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					if (part != null) {
						_data.writeInt(1);
						part.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_renderPageFragment, _data, _reply, 0);
					_reply.readException();
					Bitmap _result = _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
