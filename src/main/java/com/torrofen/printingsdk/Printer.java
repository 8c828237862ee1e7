package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The class describes printer properties.
 */
public class Printer implements Parcelable {

	private List<String> id;
	private int type;
	private String name;
	private String owner;
	private String descr;
	private List<PrinterOption> printerOptions;
	private List<TransportType> transportTypes;
	private PrinterContext context;

	/**
	 * Initializes a new instance of the {@link Printer} class with properties.
	 * 
	 * @param id
	 *            The identification number.
	 * @param type
	 *            The printer type.
	 * @param name
	 *            The model name.
	 * @param owner
	 *            The manufacturer.
	 * @param descr
	 *            The description text.
	 * @param printerOptions
	 *            The list of the printer options.
	 * @param transportTypes
	 *            The list of the printer supported transport types.
	 * @param context
	 *            The object describes printer properties.
	 */
	public Printer(List<String> id, int type, String name, String owner, String descr, List<PrinterOption> printerOptions, List<TransportType> transportTypes, PrinterContext context) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.owner = owner;
		this.descr = descr;
		this.printerOptions = printerOptions;
		this.transportTypes = transportTypes;
		this.context = context;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is option array, transport array, id list, type, name, owner, descr,
		// context; createPrinter and readFromParcel read in exactly this order, so any change must
		// go into all three. Both lists must be non-null here; an empty list becomes a zero-length
		// array.
		PrinterOption[] printerOptionsArray = new PrinterOption[printerOptions.size()];
		for (int i = 0; i < printerOptionsArray.length; i++) {
			printerOptionsArray[i] = printerOptions.get(i);
		}
		dest.writeParcelableArray(printerOptionsArray, 0);

		TransportType[] transportTypesArray = new TransportType[transportTypes.size()];
		for (int i = 0; i < transportTypesArray.length; i++) {
			transportTypesArray[i] = transportTypes.get(i);
		}
		dest.writeParcelableArray(transportTypesArray, 0);
		// writeList writes each element by value; the readers supply the String class loader to
		// read them back.
		dest.writeList(id);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(owner);
		dest.writeString(descr);
		dest.writeParcelable(context, 0);
	}

	/** Implementation of readFromParcel Parcelable method. */
	public void readFromParcel(Parcel in) {
		// readFromParcel appends into the existing lists, so printerOptions and transportTypes
		// must be non-null and start empty, or entries end up twice.
		Parcelable[] optionsArray = in.readParcelableArray(PrinterOption.class.getClassLoader());
		for (Parcelable option : optionsArray) {
			printerOptions.add((PrinterOption) option);
		}

		Parcelable[] transportTypesArray = in.readParcelableArray(TransportType.class.getClassLoader());
		for (Parcelable transportType : transportTypesArray) {
			transportTypes.add((TransportType) transportType);
		}

		// Unlike the two lists above, id is replaced by a fresh list rather than appended to.
		List<String> id = new ArrayList<String>();
		in.readList(id, String.class.getClassLoader());
		this.id = id;

		type = in.readInt();
		name = in.readString();
		owner = in.readString();
		descr = in.readString();
		// A null context is written by writeParcelable as a null marker and comes back as null.
		context = in.readParcelable(PrinterContext.class.getClassLoader());
	}

	/**
	 * Gets the identification of the printer.
	 * 
	 * @return The identification of the printer.
	 */
	public List<String> getId() {
		return id;
	}

	/**
	 * Gets the type of the printer.
	 * 
	 * @return The type of the printer.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the name of the printer maker.
	 * 
	 * @return The printer maker.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Gets the name of the printer model.
	 * 
	 * @return The printer model.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the description text of the printer.
	 * 
	 * @return The printer description.
	 */
	public String getDescription() {
		return descr;
	}

	/**
	 * Gets the list of the printer options.
	 * 
	 * @return The printer options.
	 */
	public List<PrinterOption> getOptions() {
		return printerOptions;

	}

	/**
	 * Gets the list of the supported printer transports.
	 * 
	 * @return The supported printer transports.
	 */
	public List<TransportType> getTransportTypes() {
		return transportTypes;
	}

	/**
	 * Gets the object that describes the printer properties.
	 * 
	 * @return The object that describes the printer properties.
	 */
	public PrinterContext getContext() {
		return context;
	}

	/** Implementation of CREATOR Parcelable static field. */
    public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {

		public Printer createFromParcel(Parcel in) {
			return createPrinter(in);
		}

		public Printer[] newArray(int size) {
			return newPrinterArray(size);
		}

		public Printer createPrinter(Parcel in) {
			// Fresh lists are filled so the new Printer owns its option and transport lists.
			List<PrinterOption> options = new ArrayList<PrinterOption>();
			Parcelable[] printerOptionsArray = in.readParcelableArray(PrinterOption.class.getClassLoader());
			for (Parcelable option : printerOptionsArray) {
				options.add((PrinterOption) option);
			}

			List<TransportType> transportTypes = new ArrayList<TransportType>();
			Parcelable[] transportTypesArray = in.readParcelableArray(TransportType.class.getClassLoader());
			for (Parcelable transportType : transportTypesArray) {
				transportTypes.add((TransportType) transportType);
			}

			List<String> id = new ArrayList<String>();
			in.readList(id, String.class.getClassLoader());
			// Java evaluates arguments left to right, so the reads run in write order: type, name,
			// owner, descr, then context.
			return new Printer(id, in.readInt(), in.readString(), in.readString(), in.readString(), options, transportTypes, (PrinterContext) in.readParcelable(PrinterContext.class.getClassLoader()));
		}

		public Printer[] newPrinterArray(int size) {
			return new Printer[size];
		}

	};

}
