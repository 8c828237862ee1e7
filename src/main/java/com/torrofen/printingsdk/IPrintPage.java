package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition for the service to fetch the pages of a print job from the application.
 */
public interface IPrintPage extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IPrintPage {

		static final int TRANSACTION_getPage = IBinder.FIRST_CALL_TRANSACTION + 0;

		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IPrintPage";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPrintPage interface, generating a proxy if needed.
		 */
		public static IPrintPage asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPrintPage))) {
				return ((IPrintPage) iin);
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
				case TRANSACTION_getPage: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Rect _arg1;
					if (0 != data.readInt()) {
						_arg1 = Rect.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					Bitmap _result = this.getPage(_arg0, _arg1);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrintPage {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public Bitmap getPage(int index, Rect clip) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bitmap _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(index);
					if ((clip != null)) {
						_data.writeInt(1);
						clip.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_getPage, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = Bitmap.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

	}

	/**
	 * Called when the service needs a page.
	 * 
	 * @param index
	 *            The page index, from 0.
	 * @param clip
	 *            The printable area.
	 * @return The page bitmap.
	 * @throws RemoteException
	 */
	public Bitmap getPage(int index, Rect clip) throws RemoteException;

}
