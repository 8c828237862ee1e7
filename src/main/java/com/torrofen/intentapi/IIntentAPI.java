package com.torrofen.intentapi;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * The intent API that another app binds through com.torrofen.printhand.PrintingService. Every method may be carried out in another process.
 */
public interface IIntentAPI extends IInterface {

	IPrinterInfo getCurrentPrinter() throws RemoteException;

	/**
	 * The caller renders the job's pages; the result comes through the print callback.
	 */
	boolean print(String jobPath, IJob job, int copies) throws RemoteException;

	void setPrintCallback(IPrintCallback callback) throws RemoteException;

	void setDocument(IDocument document) throws RemoteException;

	void setLicense(String licenseCode, ISetLicenseCallback callback) throws RemoteException;

	List<String> getPrintJobs() throws RemoteException;

	void removePrintJob(String jobPath) throws RemoteException;

	List<PrintHandOption> getFilesOptions() throws RemoteException;

	List<PrintHandOption> getImagesOptions() throws RemoteException;

	/**
	 * The app renders the image or document itself and prints it.
	 */
	void printPHrendering(String jobId, String mimeType, Uri uri) throws RemoteException;

	void setFilesOptions(List<PrintHandOption> options) throws RemoteException;

	void setImagesOptions(List<PrintHandOption> options) throws RemoteException;

	void setServiceCallback(IServiceCallback callback) throws RemoteException;

	boolean checkPremium() throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IIntentAPI {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IIntentAPI";

		static final int TRANSACTION_getCurrentPrinter = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setPrintCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setDocument = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setLicense = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getPrintJobs = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_removePrintJob = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getFilesOptions = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getImagesOptions = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_printPHrendering = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_setFilesOptions = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_setImagesOptions = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_setServiceCallback = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_checkPremium = IBinder.FIRST_CALL_TRANSACTION + 13;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IIntentAPI asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IIntentAPI) {
				return (IIntentAPI) iin;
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
				case TRANSACTION_getCurrentPrinter: {
					data.enforceInterface(DESCRIPTOR);
					IPrinterInfo _result = this.getCurrentPrinter();
					reply.writeNoException();
					reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
					return true;
				}
				case TRANSACTION_print: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					IJob _arg1 = IJob.Stub.asInterface(data.readStrongBinder());
					int _arg2 = data.readInt();
					boolean _result = this.print(_arg0, _arg1, _arg2);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_setPrintCallback: {
					data.enforceInterface(DESCRIPTOR);
					IPrintCallback _arg0 = IPrintCallback.Stub.asInterface(data.readStrongBinder());
					this.setPrintCallback(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setDocument: {
					data.enforceInterface(DESCRIPTOR);
					IDocument _arg0 = IDocument.Stub.asInterface(data.readStrongBinder());
					this.setDocument(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setLicense: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					ISetLicenseCallback _arg1 = ISetLicenseCallback.Stub.asInterface(data.readStrongBinder());
					this.setLicense(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getPrintJobs: {
					data.enforceInterface(DESCRIPTOR);
					List<String> _result = this.getPrintJobs();
					reply.writeNoException();
					reply.writeStringList(_result);
					return true;
				}
				case TRANSACTION_removePrintJob: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.removePrintJob(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getFilesOptions: {
					data.enforceInterface(DESCRIPTOR);
					List<PrintHandOption> _result = this.getFilesOptions();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_getImagesOptions: {
					data.enforceInterface(DESCRIPTOR);
					List<PrintHandOption> _result = this.getImagesOptions();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_printPHrendering: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					Uri _arg2 = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
					this.printPHrendering(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setFilesOptions: {
					data.enforceInterface(DESCRIPTOR);
					List<PrintHandOption> _arg0 = data.createTypedArrayList(PrintHandOption.CREATOR);
					this.setFilesOptions(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setImagesOptions: {
					data.enforceInterface(DESCRIPTOR);
					List<PrintHandOption> _arg0 = data.createTypedArrayList(PrintHandOption.CREATOR);
					this.setImagesOptions(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setServiceCallback: {
					data.enforceInterface(DESCRIPTOR);
					IServiceCallback _arg0 = IServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.setServiceCallback(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_checkPremium: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.checkPremium();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IIntentAPI {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public IPrinterInfo getCurrentPrinter() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getCurrentPrinter, _data, _reply, 0);
					_reply.readException();
					IPrinterInfo _result = IPrinterInfo.Stub.asInterface(_reply.readStrongBinder());
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean print(String jobPath, IJob job, int copies) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jobPath);
					_data.writeStrongBinder(job != null ? job.asBinder() : null);
					_data.writeInt(copies);
					remote.transact(Stub.TRANSACTION_print, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setPrintCallback(IPrintCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(Stub.TRANSACTION_setPrintCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setDocument(IDocument document) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(document != null ? document.asBinder() : null);
					remote.transact(Stub.TRANSACTION_setDocument, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setLicense(String licenseCode, ISetLicenseCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(licenseCode);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(Stub.TRANSACTION_setLicense, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<String> getPrintJobs() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getPrintJobs, _data, _reply, 0);
					_reply.readException();
					List<String> _result = _reply.createStringArrayList();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removePrintJob(String jobPath) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jobPath);
					remote.transact(Stub.TRANSACTION_removePrintJob, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<PrintHandOption> getFilesOptions() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getFilesOptions, _data, _reply, 0);
					_reply.readException();
					List<PrintHandOption> _result = _reply.createTypedArrayList(PrintHandOption.CREATOR);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<PrintHandOption> getImagesOptions() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getImagesOptions, _data, _reply, 0);
					_reply.readException();
					List<PrintHandOption> _result = _reply.createTypedArrayList(PrintHandOption.CREATOR);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void printPHrendering(String jobId, String mimeType, Uri uri) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jobId);
					_data.writeString(mimeType);
					if (uri != null) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_printPHrendering, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setFilesOptions(List<PrintHandOption> options) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(options);
					remote.transact(Stub.TRANSACTION_setFilesOptions, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setImagesOptions(List<PrintHandOption> options) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(options);
					remote.transact(Stub.TRANSACTION_setImagesOptions, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setServiceCallback(IServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					remote.transact(Stub.TRANSACTION_setServiceCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean checkPremium() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_checkPremium, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
