/*
 * Defines a Binder contract for a printing service covering recent and current printers, discovery
 * over WiFi, Bluetooth, SMB, USB and cloud, driver lookup, printer options, page printing and
 * licensing. A client passes an IBinder to Stub.asInterface and gets either the in-process
 * implementation or a PrintingSdkProxy. The proxy writes an interface token, then the arguments in
 * a fixed order, sends them under a numeric transaction code and reads the reply. Stub.onTransact
 * reads the same fields in the same order, calls the abstract method a subclass implements, and
 * writes the result back. Both sides must agree on codes, field order and the 1/0 flag that
 * precedes each nullable parcelable.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Contract implemented by both a Stub subclass inside the service and the proxy in clients. Every
 * method declares RemoteException because a call may cross a process boundary.
 */
public interface IPrintingSdk extends IInterface {

    /**
     * Sends only the listener binder and returns nothing. The call is synchronous, so it returns
     * after the service's implementation returns, and any outcome reaches the caller through the
     * listener.
     */
    void initRecentPrinters(ISetupPrinterListener listener) throws RemoteException;

    /**
     * May return null; on the wire a null result is a single 0 flag with no printer body after it.
     */
    Printer getCurrentPrinter() throws RemoteException;

    /**
     * Travels as a typed list. The proxy rebuilds it as a new ArrayList of Printer objects created
     * through Printer.CREATOR.
     */
    List<Printer> getRecentPrintersList() throws RemoteException;

    /**
     * Either argument may be null, since each is preceded by a presence flag. The boolean result
     * crosses the wire as an int, 1 or 0.
     */
    boolean setCurrentPrinterOption(PrinterOption option, PrinterOptionValue value) throws RemoteException;

    /**
     * The boolean result is encoded as an int in the reply, and the listener is passed as a binder
     * the service can call back on.
     */
    boolean startDiscoverWiFi(IDiscoverListener listener) throws RemoteException;

    /**
     * Marshalled exactly like startDiscoverWiFi; only the transaction code differs.
     */
    boolean startQuickDiscoverWiFi(IDiscoverListener listener) throws RemoteException;

    /**
     * Carries no arguments beyond the interface token, and the reply holds only the exception
     * header.
     */
    void stopDiscoverWiFi() throws RemoteException;

    /**
     * The string is written before the listener binder, and onTransact reads them in that same
     * order.
     */
    void startDiscoverCloud(String dir, IDiscoverCloudListener listener) throws RemoteException;

    /**
     * The boolean result is encoded as 1 or 0 in the reply.
     */
    boolean startDiscoverBluetooth(IDiscoverListener listener) throws RemoteException;

    /**
     * Carries no arguments beyond the interface token.
     */
    void stopDiscoverBluetooth() throws RemoteException;

    /**
     * Returns a binder-backed object rather than a parcelable, and the result is null when the
     * service returns null.
     */
    IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener) throws RemoteException;

    /**
     * Returns nothing; results can only come through the listener.
     */
    void startDiscoverUSB(IDiscoverListener listener) throws RemoteException;

    /**
     * The filter may be null, which is sent as a 0 flag with no Printer body.
     */
    void findDrivers(Printer filter, IFindDriversListener listener) throws RemoteException;

    /**
     * Both filter and transportType may be null; each gets its own presence flag, written in
     * parameter order.
     */
    void getDriversList(Printer filter, TransportType transportType, IGetDriversListener listener) throws RemoteException;

    /**
     * clearRecent crosses the wire as an int, nonzero meaning true.
     */
    void setupRecent(Printer printer, boolean clearRecent, ISetupPrinterListener listener) throws RemoteException;

    /**
     * Sends five fields in order: three flagged parcelables, the clearRecent int and the listener
     * binder.
     */
    void setup(Printer printer, DriverHandle driverHandle, TransportType transportType, boolean clearRecent, ISetupPrinterListener listener) throws RemoteException;

    /**
     * The two page ints are sent as given with no range check here. Pages are supplied through the
     * IPrintPage binder, which the service side can call back on.
     */
    void print(int firstPage, int pageCount, IPrintPage printPage, IPrintListener listener) throws RemoteException;

    /**
     * The license string is sent as written, null included, ahead of the callback binder.
     */
    void setLicense(String license, ISetLicenseCallback callback) throws RemoteException;


    /**
     * Service-side base class. A subclass supplies the interface methods, and this class turns
     * incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements IPrintingSdk {

        /**
         * Written by the proxy at the start of every request and checked by enforceInterface on
         * receipt. It is also the key for attachInterface and queryLocalInterface, so both sides
         * must use the same string or every call fails the check.
         */
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IPrintingSdk";

        /**
         * Transaction codes shared by Stub and proxy. A client and service built with different
         * numbering would run the wrong method on the wrong data.
         */
        static final int TRANSACTION_initRecentPrinters = 1;

        static final int TRANSACTION_getCurrentPrinter = 2;

        static final int TRANSACTION_getRecentPrintersList = 3;

        static final int TRANSACTION_setCurrentPrinterOption = 4;

        static final int TRANSACTION_startDiscoverWiFi = 5;

        static final int TRANSACTION_startQuickDiscoverWiFi = 6;

        static final int TRANSACTION_stopDiscoverWiFi = 7;

        static final int TRANSACTION_startDiscoverCloud = 8;

        static final int TRANSACTION_startDiscoverBluetooth = 9;

        static final int TRANSACTION_stopDiscoverBluetooth = 10;

        static final int TRANSACTION_startDiscoverSmb = 11;

        static final int TRANSACTION_startDiscoverUSB = 12;

        static final int TRANSACTION_findDrivers = 13;

        static final int TRANSACTION_getDriversList = 14;

        static final int TRANSACTION_setupRecent = 15;

        static final int TRANSACTION_setup = 16;

        static final int TRANSACTION_print = 17;

        static final int TRANSACTION_setLicense = 18;


        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in the same process
         * return it, which is how asInterface avoids a proxy for local callers.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder belongs to this process and was registered
         * under DESCRIPTOR, it returns that object, so calls become plain Java calls with no
         * parcelling. Otherwise it wraps the binder in a new proxy, one per call.
         */
        public static IPrintingSdk asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IPrintingSdk ? (IPrintingSdk) iin : new PrintingSdkProxy(obj);
            }
        }

        /**
         * The Stub is itself the Binder, so it hands out this object when passed to other
         * processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the transaction code. Each handled case reads arguments in the order the
         * proxy wrote them, calls the implementation, then writes the no-exception header before
         * any result. The case returns true so the framework sends the reply.
         */
        public boolean onTransact(int code, android.os.Parcel data, Parcel _reply, int flags) throws RemoteException {
            // These locals are declared once and reused across several switch cases.
            Printer currentPrinter;
            boolean succeeded;
            switch (code) {
                // Answers the framework's descriptor query. It is the one case that does not call
                // enforceInterface, because no token is sent for it.
                case INTERFACE_TRANSACTION:
                    _reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_initRecentPrinters:
                    // Consumes and checks the token the proxy wrote first. It must come before any
                    // other read, or every later field would be read from the wrong offset.
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the caller's listener, or null if none was sent.
                    // asInterface turns it into a callable listener, or into the local object when
                    // caller and service share a process.
                    this.initRecentPrinters(ISetupPrinterListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_getCurrentPrinter:
                    data.enforceInterface(DESCRIPTOR);
                    currentPrinter = this.getCurrentPrinter();
                    _reply.writeNoException();
                    // Return values use the same presence scheme as arguments. For example, a null
                    // printer gives a reply of just the no-exception header followed by 0, and the
                    // proxy then returns null without reading further.
                    if (currentPrinter != null) {
                        _reply.writeInt(1);
                        // The flag 1 here marks the object as a return value, while the proxy
                        // writes arguments with flag 0.
                        currentPrinter.writeToParcel(_reply, 1);
                    } else {
                        _reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getRecentPrintersList:
                    data.enforceInterface(DESCRIPTOR);
                    List<Printer> recentPrinters = this.getRecentPrintersList();
                    _reply.writeNoException();
                    // writeTypedList writes a length of -1 for a null list, and the proxy's
                    // createTypedArrayList turns that back into null. An empty list stays empty.
                    _reply.writeTypedList(recentPrinters);
                    return true;
                case TRANSACTION_setCurrentPrinterOption:
                    data.enforceInterface(DESCRIPTOR);
                    PrinterOption option;
                    // Reads the option flag and body first, then the value flag and body. This
                    // mirrors the proxy's write order, so swapping either side mixes up the two
                    // objects.
                    if (0 != data.readInt()) {
                        option = PrinterOption.CREATOR.createFromParcel(data);
                    } else {
                        option = null;
                    }

                    PrinterOptionValue optionValue;
                    if (0 != data.readInt()) {
                        optionValue = PrinterOptionValue.CREATOR.createFromParcel(data);
                    } else {
                        optionValue = null;
                    }

                    succeeded = this.setCurrentPrinterOption(option, optionValue);
                    _reply.writeNoException();
                    // The boolean travels as 1 or 0, and the proxy treats any nonzero int as true.
                    _reply.writeInt(succeeded ? 1 : 0);
                    return true;
                case TRANSACTION_startDiscoverWiFi:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener binder is the only argument; the boolean result goes back as an
                    // int after the exception header.
                    succeeded = this.startDiscoverWiFi(IDiscoverListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    _reply.writeInt(succeeded ? 1 : 0);
                    return true;
                case TRANSACTION_startQuickDiscoverWiFi:
                    data.enforceInterface(DESCRIPTOR);
                    // Same wire layout as the full WiFi discovery case, under its own code.
                    succeeded = this.startQuickDiscoverWiFi(IDiscoverListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    _reply.writeInt(succeeded ? 1 : 0);
                    return true;
                case TRANSACTION_stopDiscoverWiFi:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing to read beyond the token and nothing to write beyond the exception
                    // header.
                    this.stopDiscoverWiFi();
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_startDiscoverCloud:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are evaluated left to right, so the string is read before the
                    // binder, matching the proxy's write order.
                    this.startDiscoverCloud(data.readString(), IDiscoverCloudListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_startDiscoverBluetooth:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean result is written as 1 or 0 after the exception header.
                    succeeded = this.startDiscoverBluetooth(IDiscoverListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    _reply.writeInt(succeeded ? 1 : 0);
                    return true;
                case TRANSACTION_stopDiscoverBluetooth:
                    data.enforceInterface(DESCRIPTOR);
                    // Only the token is read, and only the exception header is written.
                    this.stopDiscoverBluetooth();
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_startDiscoverSmb:
                    data.enforceInterface(DESCRIPTOR);
                    IDiscoverSmb smbDiscovery = this.startDiscoverSmb(IDiscoverSmbListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    // A null result becomes a null binder in the reply. The proxy's
                    // IDiscoverSmb.Stub.asInterface then yields null instead of a wrapper.
                    _reply.writeStrongBinder(smbDiscovery != null ? smbDiscovery.asBinder() : null);
                    return true;
                case TRANSACTION_startDiscoverUSB:
                    data.enforceInterface(DESCRIPTOR);
                    // The USB case writes no result, only the exception header.
                    this.startDiscoverUSB(IDiscoverListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_findDrivers:
                    data.enforceInterface(DESCRIPTOR);
                    Printer findFilter;
                    // A 0 flag means the proxy sent no filter, so no Printer body follows and the
                    // next field is the listener binder.
                    if (0 != data.readInt()) {
                        findFilter = Printer.CREATOR.createFromParcel(data);
                    } else {
                        findFilter = null;
                    }

                    this.findDrivers(findFilter, IFindDriversListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_getDriversList:
                    data.enforceInterface(DESCRIPTOR);
                    Printer listFilter;
                    // The filter and the transport type are decoded in turn, each with its own
                    // flag, before the listener binder.
                    if (0 != data.readInt()) {
                        listFilter = Printer.CREATOR.createFromParcel(data);
                    } else {
                        listFilter = null;
                    }

                    TransportType listTransportType;
                    if (0 != data.readInt()) {
                        listTransportType = TransportType.CREATOR.createFromParcel(data);
                    } else {
                        listTransportType = null;
                    }

                    // Only the exception header is written back; the listener must carry any
                    // driver list.
                    this.getDriversList(listFilter, listTransportType, IGetDriversListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_setupRecent:
                    data.enforceInterface(DESCRIPTOR);
                    Printer recentPrinter;
                    // The printer comes first, then the clearRecent int, then the listener, as the
                    // proxy wrote them.
                    if (0 != data.readInt()) {
                        recentPrinter = Printer.CREATOR.createFromParcel(data);
                    } else {
                        recentPrinter = null;
                    }

                    // Any nonzero int reads as true, and the proxy writes 1 or 0.
                    boolean clearRecent = (0 != data.readInt());
                    this.setupRecent(recentPrinter, clearRecent, ISetupPrinterListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_setup:
                    data.enforceInterface(DESCRIPTOR);
                    Printer setupPrinter;
                    // The five fields are decoded in proxy write order: printer, driver handle,
                    // transport type, clearRecent, listener.
                    if (0 != data.readInt()) {
                        setupPrinter = Printer.CREATOR.createFromParcel(data);
                    } else {
                        setupPrinter = null;
                    }

                    DriverHandle driverHandle;
                    if (0 != data.readInt()) {
                        driverHandle = DriverHandle.CREATOR.createFromParcel(data);
                    } else {
                        driverHandle = null;
                    }

                    TransportType setupTransportType;
                    if (0 != data.readInt()) {
                        setupTransportType = TransportType.CREATOR.createFromParcel(data);
                    } else {
                        setupTransportType = null;
                    }

                    // The boolean comes after all three flagged parcelables. Reading it earlier
                    // would take a flag or body int instead.
                    boolean setupClearRecent = (0 != data.readInt());
                    this.setup(setupPrinter, driverHandle, setupTransportType, setupClearRecent, ISetupPrinterListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_print:
                    data.enforceInterface(DESCRIPTOR);
                    // firstPage is read before pageCount. Both are plain ints, so swapping the
                    // order on one side would silently swap their meaning instead of failing.
                    int firstPage = data.readInt();
                    int pageCount = data.readInt();
                    // The page-source binder is read before the listener binder, because the proxy
                    // writes them in that order.
                    this.print(firstPage, pageCount, IPrintPage.Stub.asInterface(data.readStrongBinder()), IPrintListener.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
                case TRANSACTION_setLicense:
                    data.enforceInterface(DESCRIPTOR);
                    // The license string is read before the callback binder, matching the proxy's
                    // write order.
                    String _arg06 = data.readString();
                    // Only the exception header goes back, so the outcome reaches the caller
                    // through the callback.
                    this.setLicense(_arg06, ISetLicenseCallback.Stub.asInterface(data.readStrongBinder()));
                    _reply.writeNoException();
                    return true;
            }
            // Codes not listed fall through to Binder.onTransact, which handles framework codes
            // and returns false for unknown ones.
            return super.onTransact(code, data, _reply, flags);
        }


        /**
         * Client-side wrapper around a remote binder. Each method obtains request and reply
         * parcels, writes the token and arguments, makes a synchronous transact with flags 0,
         * reads the exception header and then any result, and recycles both parcels in finally so
         * they return to the pool even when the call throws.
         */
        private static class PrintingSdkProxy implements IPrintingSdk {

            /**
             * The service's binder. Every call goes through it, and asBinder exposes it.
             */
            private IBinder remote;


            PrintingSdkProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, not this wrapper. Passing the proxy to another
             * call therefore sends the service's own binder.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public void initRecentPrinters(ISetupPrinterListener listener) throws RemoteException {
                // The parcels come from a shared pool and must not be used after the recycle calls
                // in finally.
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, and the service side then receives
                    // null from asInterface.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 makes the call block until the service's onTransact returns and the
                    // reply is filled.
                    this.remote.transact(TRANSACTION_initRecentPrinters, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply. Otherwise it
                    // consumes the no-exception header so the next read lands on the result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Printer getCurrentPrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                Printer _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getCurrentPrinter, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null and no Printer body follows.
                    if (0 != _reply.readInt()) {
                        _result = Printer.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public List<Printer> getRecentPrintersList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                List<Printer> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getRecentPrintersList, _data, _reply, 0);
                    _reply.readException();
                    // A length of -1 yields null, and otherwise a new list is built by reading
                    // that many Printer entries.
                    _result = _reply.createTypedArrayList(Printer.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public boolean setCurrentPrinterOption(PrinterOption option, PrinterOptionValue value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Each nullable argument gets a flag before its body, in the order onTransact
                    // reads them.
                    if (option != null) {
                        _data.writeInt(1);
                        // Flag 0 marks an ordinary argument write, as opposed to the return-value
                        // flag the Stub uses.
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

                    this.remote.transact(TRANSACTION_setCurrentPrinterOption, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public boolean startDiscoverWiFi(IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_startDiscoverWiFi, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the 1 or 0 the Stub wrote after the exception header.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public boolean startQuickDiscoverWiFi(IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as startDiscoverWiFi: token, listener binder, then a boolean
                    // read back as an int.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_startQuickDiscoverWiFi, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void stopDiscoverWiFi() throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the token, and the reply holds only the exception
                    // header.
                    this.remote.transact(TRANSACTION_stopDiscoverWiFi, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startDiscoverCloud(String dir, IDiscoverCloudListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes first and the listener second; onTransact reads them in that
                    // order.
                    _data.writeString(dir);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_startDiscoverCloud, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean startDiscoverBluetooth(IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // The boolean result is read as an int after the exception header.
                    this.remote.transact(TRANSACTION_startDiscoverBluetooth, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void stopDiscoverBluetooth() throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent.
                    this.remote.transact(TRANSACTION_stopDiscoverBluetooth, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                IDiscoverSmb _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_startDiscoverSmb, _data, _reply, 0);
                    _reply.readException();
                    // Turns the returned binder into an IDiscoverSmb through its Stub; a null
                    // binder gives null.
                    _result = IDiscoverSmb.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void startDiscoverUSB(IDiscoverListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No result is read, so any discovered printers must come through the
                    // listener.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_startDiscoverUSB, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void findDrivers(Printer filter, IFindDriversListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null filter is sent as a lone 0 flag, and the Stub then passes null to the
                    // implementation.
                    if (filter != null) {
                        _data.writeInt(1);
                        filter.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_findDrivers, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getDriversList(Printer filter, TransportType transportType, IGetDriversListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The filter's flag and body are written first, then the transport type's,
                    // matching the Stub's reads.
                    if (filter != null) {
                        _data.writeInt(1);
                        filter.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (transportType != null) {
                        _data.writeInt(1);
                        transportType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The listener binder is last, after both flagged parcelables.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_getDriversList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setupRecent(Printer printer, boolean clearRecent, ISetupPrinterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The printer is flagged and written before clearRecent, which the Stub reads
                    // next.
                    if (printer != null) {
                        _data.writeInt(1);
                        printer.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // The boolean is sent as 1 or 0.
                    _data.writeInt(clearRecent ? 1 : 0);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_setupRecent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setup(Printer printer, DriverHandle driverHandle, TransportType transportType, boolean clearRecent, ISetupPrinterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes printer, driver handle and transport type, each flagged, in the order
                    // the Stub's setup case reads them.
                    if (printer != null) {
                        _data.writeInt(1);
                        printer.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (driverHandle != null) {
                        _data.writeInt(1);
                        driverHandle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (transportType != null) {
                        _data.writeInt(1);
                        transportType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // clearRecent follows the three parcelables, and the listener binder comes
                    // last.
                    _data.writeInt(clearRecent ? 1 : 0);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_setup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void print(int firstPage, int pageCount, IPrintPage printPage, IPrintListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // firstPage goes before pageCount; the Stub reads them in this order.
                    _data.writeInt(firstPage);
                    _data.writeInt(pageCount);
                    // The page source and the listener each become a binder, or null, in that
                    // order.
                    _data.writeStrongBinder(printPage != null ? printPage.asBinder() : null);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(TRANSACTION_print, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setLicense(String license, ISetLicenseCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The license is written as a Parcel string, null included, ahead of the
                    // callback binder.
                    _data.writeString(license);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_setLicense, _data, _reply, 0);
                    // Only the exception header is read; the result, if any, arrives through the
                    // callback.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
