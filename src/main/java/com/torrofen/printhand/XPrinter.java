/*
 * Lightweight printer record holding an address, model, label and connection type, parcelable so
 * it can pass between Android components. Only the getters and setDescription map onto these
 * fields; the other Printer2 methods return null or false or do nothing. The address is reported
 * as the title, the model as the readable name and the label as the owner name.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ProgressListener;

import java.util.List;
import java.util.Vector;

public class XPrinter implements Parcelable, Printer2 {

    public String address;
    public String model;
    public String label;
    public int type;
    /**
     * Parallel to iconIds: both have eight entries, and the same index pairs a connection name
     * with its icon, e.g. index 1 is "bluetooth" with the _bt icon.
     */
    public static final String[] connectionTypes = {"wifi", "bluetooth", "remote", "cloud", "usb", "PHClient", "business", "wifidirect"};
    public static final int[] iconIds = {R.drawable.icon_printer2_wf, R.drawable.icon_printer2_bt, R.drawable.icon_printer2, R.drawable.icon_printer2, R.drawable.icon_printer2_usb, R.drawable.icon_printer2_ph, R.drawable.icon_printer2_business, R.drawable.icon_printer2_wf};

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getReadableName() {
        return model;
    }

    @Override
    public String getTitle() {
        return address;
    }

    @Override
    public String getOwnerName() {
        return label;
    }

    /**
     * Writes the label, which getOwnerName returns; getDescription still returns null.
     */
    @Override
    public void setDescription(String label) {
        this.label = label;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public List<ConnectionSpec> getTransports() {
        return null;
    }

    @Override
    public void setContextType(ContextType contextType) {
    }

    @Override
    public PageSetup getParameterGroup() {
        return null;
    }

    @Override
    public void submitPrintJob(String jobId, Vector<PrintPage> pages, int copies, PrintProgressListener printProgressListener) {
    }

    @Override
    public List<PrinterOption2> getOptionItems() {
        return null;
    }

    @Override
    public List<ParameterValue> getOptionValues(PrinterOption2 printerOption) {
        return null;
    }

    @Override
    public ParameterValue getOptionValue(PrinterOption2 printerOption) {
        return null;
    }

    @Override
    public boolean setOptionValue(PrinterOption2 printerOption,
            ParameterValue value) {
        return false;
    }

    @Override
    public void setResolutionFor(int start, int end, ContextType contextType) {
    }

    @Override
    public String getTransportTypeName() {
        return null;
    }

    @Override
    public void connectTransport(int id, ProgressListener progressListener) {
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields travel as one four-string array in a fixed order: address, model, type as
        // decimal text, label. The Parcel constructor reads the same order, so both must change
        // together.
        String[] data = new String[4];

        data[0] = address;
        data[1] = model;
        data[2] = Integer.toString(type);
        data[3] = label;

        dest.writeStringArray(data);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public XPrinter createFromParcel(Parcel in) {
            return new XPrinter(in);
        }
        public XPrinter[] newArray(int size) {
            return new XPrinter[size];
        }
    };

    public XPrinter(Parcel in) {
        String[] data = new String[4];

        // readStringArray needs the receiving array to have the written length, four here.
        in.readStringArray(data);
        this.address = data[0];
        this.model = data[1];
        this.type = ActivityUtil.parseInt(data[2]);
        this.label = data[3];
    }

    /**
     * Creates a record with only an address and type. Model and label stay null until set, so
     * getReadableName and getOwnerName return null for it.
     */
    public XPrinter(String address, int type) {
        this.address = address;
        this.model = null;
        this.type = type;
        this.label = null;
    }

}
