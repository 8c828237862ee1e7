package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A document of another app, previewed and printed by ActivityPreviewIDocument.
 */
public interface IDocument extends IInterface {

	int getTotalPages() throws RemoteException;

	String getDescription() throws RemoteException;

	Bitmap getPageThumbnail(int page) throws RemoteException;

	Bitmap renderPageFragment(int page, Rect part) throws RemoteException;

	/**
	 * The pages are laid out for this printer context, on a page of width x height.
	 */
	void initDeviceContext(IPrinterContext context, int width, int height) throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IDocument {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IDocument";

		static final int TRANSACTION_getTotalPages = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getDescription = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPageThumbnail = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_renderPageFragment = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_initDeviceContext = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDocument asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IDocument) {
				return (IDocument) iin;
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
				case TRANSACTION_getDescription: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getDescription();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getPageThumbnail: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bitmap _result = this.getPageThumbnail(_arg0);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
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
				case TRANSACTION_initDeviceContext: {
					data.enforceInterface(DESCRIPTOR);
					IPrinterContext _arg0 = IPrinterContext.Stub.asInterface(data.readStrongBinder());
					int _arg1 = data.readInt();
					int _arg2 = data.readInt();
					this.initDeviceContext(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDocument {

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

			public String getDescription() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getDescription, _data, _reply, 0);
					_reply.readException();
					String _result = _reply.readString();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public Bitmap getPageThumbnail(int page) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					remote.transact(Stub.TRANSACTION_getPageThumbnail, _data, _reply, 0);
					_reply.readException();
					Bitmap _result = _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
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

			public void initDeviceContext(IPrinterContext context, int width, int height) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(context != null ? context.asBinder() : null);
					_data.writeInt(width);
					_data.writeInt(height);
					remote.transact(Stub.TRANSACTION_initDeviceContext, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
