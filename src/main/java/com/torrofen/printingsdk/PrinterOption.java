package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The class describes printer options.
 */
public class PrinterOption implements Parcelable {

	private String id;
	private String name;
	private PrinterOptionValue printerOptionValue;
	private List<PrinterOptionValue> printerOptionValues;

	/**
	 * The list reference is stored as given, so later changes to the caller's list show through
	 * getOptionValueList.
	 */
	public PrinterOption(String id, String name, PrinterOptionValue printerOptionValue, List<PrinterOptionValue> printerOptionValues) {
		this.id = id;
		this.name = name;
		this.printerOptionValue = printerOptionValue;
		this.printerOptionValues = printerOptionValues;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order id, name, selected value, value list must match readFromParcel and
		// createPrinterOption.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeParcelable(printerOptionValue, 0);
		// Each value is written with its class; readers must pass the PrinterOptionValue class
		// loader to restore them.
		dest.writeList(printerOptionValues);
	}

	/** Implementation of readFromParcel Parcelable method. */
	public void readFromParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		// The selected value may be null; writeParcelable wrote a null marker for it.
		printerOptionValue = in.readParcelable(PrinterOptionValue.class.getClassLoader());
		// The value list is replaced, not appended, so repeated reads do not accumulate entries.
		List<PrinterOptionValue> values = new ArrayList<PrinterOptionValue>();
		in.readList(values, PrinterOptionValue.class.getClassLoader());
		printerOptionValues = values;
	}

	/**
	 * Gets the identification number of the option.
	 * 
	 * @return The identification number of the option.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the name of the option.
	 * 
	 * @return The name of the option.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the selected value of the option.
	 * 
	 * @return The selected value of the option.
	 */
	public PrinterOptionValue getOptionValue() {
		return printerOptionValue;
	}

	/**
	 * Gets the list of the option values that are currently supported by the printer.
	 * 
	 * @return The list of the option values that are currently supported by the printer.
	 */
	public List<PrinterOptionValue> getOptionValueList() {
		return printerOptionValues;
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<PrinterOption> CREATOR = new Parcelable.Creator<PrinterOption>() {

		@Override
		public PrinterOption createFromParcel(Parcel in) {
			return createPrinterOption(in);
		}

		@Override
		public PrinterOption[] newArray(int size) {
			return newPrinterOptionArray(size);
		}

		public PrinterOption createPrinterOption(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			PrinterOptionValue printerOptionValue = in.readParcelable(PrinterOptionValue.class.getClassLoader());
			List<PrinterOptionValue> printerOptionValues = new ArrayList<PrinterOptionValue>();
			in.readList(printerOptionValues, PrinterOptionValue.class.getClassLoader());
			
			// Reads go into locals first so their order follows the write order regardless of the
			// constructor's parameter order.
			return new PrinterOption(id, name, printerOptionValue, printerOptionValues);
		}

		public PrinterOption[] newPrinterOptionArray(int size) {
			return new PrinterOption[size];
		}

	};

}
