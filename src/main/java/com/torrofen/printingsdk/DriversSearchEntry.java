package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The class describes the drivers found for a printer over one transport type.
 */
public class DriversSearchEntry implements Parcelable {

	private TransportType transportType;
	private List<DriverHandle> drivers;

	/**
	 * Initializes a new instance of the {@link DriversSearchEntry} class.
	 * 
	 * @param transportType
	 *            The transport type.
	 * @param drivers
	 *            The drivers that print over it.
	 */
	public DriversSearchEntry(TransportType transportType, List<DriverHandle> drivers) {
		this.transportType = transportType;
		this.drivers = drivers;
	}

	/**
	 * Gets the transport type.
	 * 
	 * @return The transport type.
	 */
	public TransportType getTransportType() {
		return transportType;
	}

	/**
	 * Gets the drivers that print over the transport type.
	 * 
	 * @return The drivers.
	 */
	public List<DriverHandle> getDrivers() {
		return drivers;
	}

	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(transportType, 0);
		dest.writeTypedList(drivers);
	}

	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<DriversSearchEntry> CREATOR = new Parcelable.Creator<DriversSearchEntry>() {

		public DriversSearchEntry createFromParcel(Parcel in) {
			TransportType transportType = in.readParcelable(TransportType.class.getClassLoader());
			return new DriversSearchEntry(transportType, in.createTypedArrayList(DriverHandle.CREATOR));
		}

		public DriversSearchEntry[] newArray(int size) {
			return new DriversSearchEntry[size];
		}

	};

}
