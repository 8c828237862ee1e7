package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * The current printer as the intent API shows it: its names, type, options and page context.
 */
public interface IPrinterInfo extends IInterface {

	String getName() throws RemoteException;

	String getDescription() throws RemoteException;

	String getOwner() throws RemoteException;

	int getType() throws RemoteException;

	PrinterOptionValue getOptionValue(PrinterOption option) throws RemoteException;

	List<PrinterOptionValue> getOptionValueList(PrinterOption option) throws RemoteException;

	List<PrinterOption> getOptions() throws RemoteException;

	boolean setOption(PrinterOption option, PrinterOptionValue value) throws RemoteException;

	IPrinterContext getPrinterContext() throws RemoteException;

	/** Receiving side: onTransact decodes each call into one of the methods above. */
	public static abstract class Stub extends Binder implements IPrinterInfo {

		/** Both processes must use this token and these codes, in this order. */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterInfo";

		static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getDescription = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getOwner = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getType = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getOptionValue = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getOptionValueList = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getOptions = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_setOption = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getPrinterContext = IBinder.FIRST_CALL_TRANSACTION + 8;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IPrinterInfo asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// in the same process the stub itself comes back and calls skip parceling
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrinterInfo) {
				return (IPrinterInfo) iin;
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
				case TRANSACTION_getName: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getName();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getDescription: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getDescription();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getOwner: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getOwner();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getType: {
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getType();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getOptionValue: {
					data.enforceInterface(DESCRIPTOR);
					PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
					PrinterOptionValue _result = this.getOptionValue(_arg0);
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getOptionValueList: {
					data.enforceInterface(DESCRIPTOR);
					PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
					List<PrinterOptionValue> _result = this.getOptionValueList(_arg0);
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_getOptions: {
					data.enforceInterface(DESCRIPTOR);
					List<PrinterOption> _result = this.getOptions();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_setOption: {
					data.enforceInterface(DESCRIPTOR);
					PrinterOption _arg0 = data.readInt() != 0 ? PrinterOption.CREATOR.createFromParcel(data) : null;
					PrinterOptionValue _arg1 = data.readInt() != 0 ? PrinterOptionValue.CREATOR.createFromParcel(data) : null;
					boolean _result = this.setOption(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getPrinterContext: {
					data.enforceInterface(DESCRIPTOR);
					IPrinterContext _result = this.getPrinterContext();
					reply.writeNoException();
					reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrinterInfo {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public String getName() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
					_reply.readException();
					String _result = _reply.readString();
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

			public String getOwner() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getOwner, _data, _reply, 0);
					_reply.readException();
					String _result = _reply.readString();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getType() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getType, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public PrinterOptionValue getOptionValue(PrinterOption option) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (option != null) {
						_data.writeInt(1);
						option.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_getOptionValue, _data, _reply, 0);
					_reply.readException();
					PrinterOptionValue _result = _reply.readInt() != 0 ? PrinterOptionValue.CREATOR.createFromParcel(_reply) : null;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<PrinterOptionValue> getOptionValueList(PrinterOption option) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (option != null) {
						_data.writeInt(1);
						option.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_getOptionValueList, _data, _reply, 0);
					_reply.readException();
					List<PrinterOptionValue> _result = _reply.createTypedArrayList(PrinterOptionValue.CREATOR);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<PrinterOption> getOptions() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getOptions, _data, _reply, 0);
					_reply.readException();
					List<PrinterOption> _result = _reply.createTypedArrayList(PrinterOption.CREATOR);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean setOption(PrinterOption option, PrinterOptionValue value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (option != null) {
						_data.writeInt(1);
						option.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if (value != null) {
						_data.writeInt(1);
						value.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_setOption, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public IPrinterContext getPrinterContext() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getPrinterContext, _data, _reply, 0);
					_reply.readException();
					IPrinterContext _result = IPrinterContext.Stub.asInterface(_reply.readStrongBinder());
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
