package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition for a callback of the printing.
 */
public interface IPrintListener extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IPrintListener {

		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_startingPrintJob = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_preparePage = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendingPage = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_finishingPrintJob = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_needCancel = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_finish = IBinder.FIRST_CALL_TRANSACTION + 6;

		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IPrintListener";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPrintListener interface, generating a proxy if needed.
		 */
		public static IPrintListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPrintListener))) {
				return ((IPrintListener) iin);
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
				case TRANSACTION_startingPrintJob: {
					data.enforceInterface(DESCRIPTOR);
					this.startingPrintJob();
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
				case TRANSACTION_sendingPage: {
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					int _arg1 = data.readInt();
					this.sendingPage(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_finishingPrintJob: {
					data.enforceInterface(DESCRIPTOR);
					this.finishingPrintJob();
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
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result _arg0;
					if (0 != data.readInt()) {
						_arg0 = Result.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					int _arg1 = data.readInt();
					int _arg2 = data.readInt();
					this.finish(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrintListener {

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

			public void sendingPage(int currentPage, int pageCount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(currentPage);
					_data.writeInt(pageCount);
					remote.transact(Stub.TRANSACTION_sendingPage, _data, _reply, 0);
					_reply.readException();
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

			public boolean needCancel() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_needCancel, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void finish(Result result, int currentPage, int cancelledAt) throws RemoteException {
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
					_data.writeInt(currentPage);
					_data.writeInt(cancelledAt);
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
	 * Called when printing starts.
	 * 
	 * @throws RemoteException
	 */
	public void start() throws RemoteException;

	/**
	 * Called when the print job is being opened on the printer.
	 * 
	 * @throws RemoteException
	 */
	public void startingPrintJob() throws RemoteException;

	/**
	 * Called when a page is being prepared.
	 * 
	 * @throws RemoteException
	 */
	public void preparePage(int page) throws RemoteException;

	/**
	 * Called while a page is being sent to the printer.
	 * 
	 * @throws RemoteException
	 */
	public void sendingPage(int currentPage, int pageCount) throws RemoteException;

	/**
	 * Called when the print job is being closed.
	 * 
	 * @throws RemoteException
	 */
	public void finishingPrintJob() throws RemoteException;

	/**
	 * Called to ask whether printing must be cancelled.
	 * 
	 * @throws RemoteException
	 */
	public boolean needCancel() throws RemoteException;

	/**
	 * Called when printing finishes.
	 * 
	 * @throws RemoteException
	 */
	public void finish(Result result, int currentPage, int cancelledAt) throws RemoteException;

}
