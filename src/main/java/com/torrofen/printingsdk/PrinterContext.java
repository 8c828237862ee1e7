package com.torrofen.printingsdk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class describes printer properties.
 */
public class PrinterContext implements Parcelable {

	private Rect imageArea;
	private int paperWidth;
	private int paperHeight;
	private int hResolution;
	private int vResolution;
	
	/**
	 * Initializes a new instance of the {@link PrinterContext} class with properties.
	 * 
	 * @param imageArea
	 *            The paper margins.
	 * @param paperWidth
	 *            The paper width.
	 * @param paperHeight
	 *            The paper height.
	 * @param hResolution
	 *            The horizontal resolution.
	 * @param vResolution
	 *            The vertical resolution.
	 */
	public PrinterContext(Rect imageArea, int paperWidth, int paperHeight, int hResolution, int vResolution) {
		this.imageArea = imageArea;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.hResolution = hResolution;
		this.vResolution = vResolution;
	}
	
	/** Implementation of describeContents Parcelable method. */
	@Override
	public int describeContents() {
		return 0;
	}

	/** Implementation of writeToParcel Parcelable method. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order imageArea, paperWidth, paperHeight, hResolution, vResolution must match
		// readFromParcel and createPrinterContext.
		dest.writeParcelable(imageArea, 0);
		dest.writeInt(paperWidth);
		dest.writeInt(paperHeight);
		dest.writeInt(hResolution);
		dest.writeInt(vResolution);
	}
	
	/** Implementation of readFromParcel Parcelable method. */
	public void readFromParcel(Parcel in) {
		// A null imageArea was written as a null marker and reads back as null.
		imageArea = in.readParcelable(Rect.class.getClassLoader());
		paperWidth = in.readInt();
		paperHeight = in.readInt();
		hResolution = in.readInt();
		vResolution = in.readInt();
	}
	
	/**
	 * Gets the paper margins.
	 * 
	 * @return The paper margins.
	 */
	public Rect getImageArea() {
		return imageArea;
	}

	/**
	 * Gets the paper width.
	 * 
	 * @return The paper width.
	 */
	public int getPaperWidth() {
		return paperWidth;
	}

	/**
	 * Gets the paper height.
	 * 
	 * @return The paper height.
	 */
	public int getPaperHeight() {
		return paperHeight;
	}

	/**
	 * Gets the horizontal resolution.
	 * 
	 * @return The horizontal resolution.
	 */
	public int getHResolution() {
		return hResolution;
	}

	/**
	 * Gets the vertical resolution.
	 * 
	 * @return The vertical resolution.
	 */
	public int getVResolution() {
		return vResolution;
	}
	
	/** Implementation of CREATOR Parcelable static field. */
	public static final Parcelable.Creator<PrinterContext> CREATOR = new Parcelable.Creator<PrinterContext>() {
		
		public PrinterContext createFromParcel(Parcel in) {
			return createPrinterContext(in);
		}
		
		public PrinterContext[] newArray(int size) {
			return newPrinterContextArray(size);
		}
		
		public PrinterContext createPrinterContext(Parcel in) {
			// Left-to-right argument evaluation maps the four ints to paperWidth, paperHeight,
			// hResolution and vResolution in write order; reordering the constructor parameters
			// would silently swap values.
			return new PrinterContext(in.<Rect>readParcelable(Rect.class.getClassLoader()), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}
		
		public PrinterContext[] newPrinterContextArray(int size) {
			return new PrinterContext[size];
		}
		
	};

}
