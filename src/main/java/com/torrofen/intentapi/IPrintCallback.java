package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of a print job, reported to the app that started it.
 */
public interface IPrintCallback extends IInterface {

	void startingPrintJob() throws RemoteException;

	void start() throws RemoteException;

	void sendingPage(int page, int totalPages) throws RemoteException;

	void preparePage(int page) throws RemoteException;

	/**
	 * Asked between pages: true stops the job.
	 */
	boolean needCancel() throws RemoteException;

	void finishingPrintJob() throws RemoteException;

	void finish(Result result, int printedPages) throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IPrintCallback {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrintCallback";

		static final int TRANSACTION_startingPrintJob = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_sendingPage = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_preparePage = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_needCancel = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_finishingPrintJob = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 6;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPrintCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrintCallback) {
				return (IPrintCallback) iin;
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
				case TRANSACTION_startingPrintJob: {
					data.enforceInterface(DESCRIPTOR);
					this.startingPrintJob();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendingPage: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					this.sendingPage(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_preparePage: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					this.preparePage(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_needCancel: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.needCancel();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_finishingPrintJob: {
					data.enforceInterface(DESCRIPTOR);
					this.finishingPrintJob();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result _arg0 = data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null;
					int _arg1 = data.readInt();
					this.finish(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrintCallback {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public void startingPrintJob() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_startingPrintJob, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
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

			public void sendingPage(int page, int totalPages) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					_data.writeInt(totalPages);
					remote.transact(Stub.TRANSACTION_sendingPage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void preparePage(int page) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(page);
					remote.transact(Stub.TRANSACTION_preparePage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean needCancel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_needCancel, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void finishingPrintJob() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_finishingPrintJob, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void finish(Result result, int printedPages) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (result != null) {
						_data.writeInt(1);
						result.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(printedPages);
					remote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
