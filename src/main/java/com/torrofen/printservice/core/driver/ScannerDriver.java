/*
 * Defines what a scanner driver provides: device name and model, reading and changing scan
 * options, starting full or preview scans that report to a ScanListener, and stopping them. The
 * base class only holds the transport through which subclasses reach the device.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.scan.SaneListener;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.List;

public abstract class ScannerDriver {

    protected TransportBase transport;

    /**
     * SaneDriver reads the device address from this transport, so it must be set before options
     * are read or a scan starts.
     */
    public void setTransport(TransportBase transport) {
        this.transport = transport;
    }

    public TransportBase getTransport() {
        return transport;
    }

    public abstract String getDeviceName();

    public abstract String getDeviceModel();

    public abstract boolean initOptions();

    public abstract List<SaneListener> getScanOptions();

    public abstract OptionValue getOptionValue(String key);

    public abstract boolean setOptionValue(String key, OptionValue option)
            throws SaneNative.SaneException;

    public abstract boolean startScan(ScanListener listener, String[] filenames, int widthRatio, int heightRatio,
                                      boolean sendPreview);

    public abstract boolean startPreviewScan(ScanListener listener, String[] filenames,
                                             int widthRatio, int heightRatio, boolean sendPreview);

    public abstract void stopScan();

    public abstract String getConnectionString();
}
