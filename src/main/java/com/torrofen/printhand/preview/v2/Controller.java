package com.torrofen.printhand.preview.v2;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.rendering.RenderingFactory;
import com.torrofen.printhand.rendering.RenderingV2;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterOption2;

import java.util.ArrayList;
import java.util.List;

/**
 * The second preview's document and printer: it opens the file with its renderer, keeps the
 * document options and hands out pages for the current printer's paper. Its events go to the
 * attached screen's handler (1 image updated, 2 options updated, 3 ready, 4 error, 11 show
 * progress, 13 hide progress). Parcelable, so it travels to the options screen and back: the
 * renderer, the file and the chosen option values go along.
 */
public class Controller implements Parcelable {

	public static final int MESSAGE_IMAGE_UPDATED = 1;
	public static final int MESSAGE_OPTIONS_UPDATED = 2;
	public static final int MESSAGE_READY = 3;
	public static final int MESSAGE_ERROR = 4;
	public static final int MESSAGE_SHOW_PROGRESS = 11;
	public static final int MESSAGE_HIDE_PROGRESS = 13;

	private final String rendererName;
	private final String filePath;
	private int[] optionValues;

	private Activity activity;
	private Handler handler;
	private RenderingV2 rendering;
	private int pageCount;

	public Controller(String rendererName, String filePath) {
		this.rendererName = rendererName;
		this.filePath = filePath;
	}

	public void attach(Activity activity) {
		this.activity = activity;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Opens the document off the main thread (again when reopen is set and it is open), then
	 * tells the screen it is ready or failed.
	 */
	public void initialize(final boolean reopen) {
		if (rendering != null && !reopen) {
			send(MESSAGE_READY);
			return;
		}
		send(MESSAGE_SHOW_PROGRESS);
		new Thread() {
			@Override
			public void run() {
				if (rendering != null) {
					rendering.close();
				}
				rendering = RenderingFactory.createRendering(rendererName);
				pageCount = rendering.open(activity, filePath);
				List<Option> options = rendering.getOptions();
				for (int i = 0; optionValues != null && i < optionValues.length && i < options.size(); i++) {
					options.get(i).setIndex(optionValues[i]);
				}
				send(MESSAGE_HIDE_PROGRESS);
				send(pageCount > 0 ? MESSAGE_READY : MESSAGE_ERROR);
			}
		}.start();
	}

	/**
	 * The printer or its settings may have changed: the options are shown again.
	 */
	public void refresh() {
		send(MESSAGE_OPTIONS_UPDATED);
	}

	public void onPaperChanged() {
		send(MESSAGE_IMAGE_UPDATED);
	}

	public int getPageCount() {
		return pageCount;
	}

	public List<Option> getOptions() {
		return rendering != null ? rendering.getOptions() : null;
	}

	public void setOptionValue(Option option, int index) {
		option.setIndex(index);
		List<Option> options = rendering.getOptions();
		optionValues = new int[options.size()];
		for (int i = 0; i < optionValues.length; i++) {
			optionValues[i] = options.get(i).getIndex();
		}
		send(MESSAGE_OPTIONS_UPDATED);
		send(MESSAGE_IMAGE_UPDATED);
	}

	/**
	 * The page (counted from 0) on the current printer's paper at its resolution; US Letter at
	 * 300 dpi without a printer.
	 */
	public PrintPage getPage(int index) {
		return pageOf(rendering, index);
	}

	private PrintPage pageOf(RenderingV2 source, int index) {
		int width = 2550;
		int height = 3300;
		Rect printableArea = new Rect();
		Printer2 printer = getPrinter();
		if (printer != null) {
			PageSetup paper = printer.getParameterGroup();
			width = paper.getWidth() * paper.getHorizontalDpi() / 72;
			height = paper.getHeight() * paper.getVerticalDpi() / 72;
			Rect area = paper.getPrintArea();
			if (area != null) {
				printableArea.set(area.left * paper.getHorizontalDpi() / 72, area.top * paper.getVerticalDpi() / 72,
						area.right * paper.getHorizontalDpi() / 72, area.bottom * paper.getVerticalDpi() / 72);
			}
		}
		return source.getPage(index, width, height, printableArea);
	}

	/**
	 * A page of another rendering (the test page) on the same paper.
	 */
	public PrintPage getPageOf(RenderingV2 other) {
		return pageOf(other, 0);
	}

	public boolean hasPrinter() {
		return getPrinter() != null;
	}

	public String getPrinterName() {
		return getPrinter().getTitle();
	}

	public String getPrinterDetails() {
		return getPrinter().getDescription();
	}

	public List<PrinterOption2> getPrinterOptions() {
		Printer2 printer = getPrinter();
		return printer != null ? printer.getOptionItems() : new ArrayList<PrinterOption2>();
	}

	/**
	 * A printer has its driver once the engine has connected it.
	 */
	public boolean hasDriver() {
		return PrintHand.printServiceManager.getConnectedPrinter() != null;
	}

	public String getDriverName() {
		return getPrinter().getReadableName();
	}

	public String getProtocolName() {
		return getPrinter().getTransportTypeName();
	}

	public void close() {
		if (rendering != null) {
			rendering.close();
		}
	}

	private Printer2 getPrinter() {
		return PrintHand.printServiceManager != null ? PrintHand.printServiceManager.getConnectedPrinter() : null;
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rendererName);
		dest.writeString(filePath);
		dest.writeIntArray(optionValues);
	}

	public static final Parcelable.Creator<Controller> CREATOR = new Parcelable.Creator<Controller>() {

		public Controller createFromParcel(Parcel in) {
			Controller controller = new Controller(in.readString(), in.readString());
			controller.optionValues = in.createIntArray();
			return controller;
		}

		public Controller[] newArray(int size) {
			return new Controller[size];
		}
	};
}
