/*
 * Builds a printer driver from a per-model definition asset and prints by piping rendered pages
 * through an external IJS process. The constructor reads the asset's ID line and the chosen model
 * entry, then fills the paper, tray, print-mode and duplex choices from four lists selected by
 * index ranges. It also sets printerKey, extraOptions and environment, which checkPrintAllowed
 * later uses to find and configure the process. Printing finds a band height that fits in memory,
 * starts IjsProcess and sends it options, then writes each page as RGB rows. A StreamPump thread
 * copies the process output to the transport stream, and the print loop waits for that pump to go
 * idle after each step.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DeviceParameter;
import com.torrofen.printservice.core.printerparameters.FixedKeyValueParameter;
import com.torrofen.printservice.core.printerparameters.FixedStringParameter;
import com.torrofen.printservice.core.printerparameters.KeyValueParameter;
import com.torrofen.printservice.core.printerparameters.PaperBin;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.StringParameter;
import com.torrofen.printservice.core.printerparameters.XmlPaperSize;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportIpp;
import com.torrofen.printservice.core.transport.TransportUsb;
import com.torrofen.printservice.R;
import com.torrofen.printservice.log.IjsProcess;
import com.torrofen.printservice.log.MemoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

public class DriverIJS extends PrinterDriver {

	/**
	 * Holds the whole ID line, then "|", then the model entry's name up to any ';'. It stays null
	 * if the constructor fails before reaching it, and checkPrintAllowed then reports the printer
	 * as unsupported.
	 */
	protected String printerKey;
	/**
	 * Comma-separated Key=Value pairs sent to the process after the base options: STP_VERSION for
	 * gutenprint definitions, plus field 5 of the model entry when that field exists.
	 */
	protected String extraOptions;
	/**
	 * The background thread that forwards the output of ijsgutenprint
	 * to the printer stream.
	 */
	protected StreamPump writerThread;
	/**
	 * Environment passed to ijsgutenprint.
	 */
	String[] environment;
	
  /**
   * US symbols keep the decimal point a '.' on every device locale; for example, a width of 595
   * points divided by 72 formats as "8.26".
   */
  private static final DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/**
	 * model is "<asset name>|<n>", and the asset name selects printservice/<name>.dat. Any
	 * exception while parsing is reported and stops the parse, keeping only the values added so
	 * far.
	 */
	public DriverIJS(String model, String key, TransportBase transport, Context context) {
		super(model, key, transport, context);

		int i = key.indexOf(" series");

		// Extract the index of this model
		int modelIndex = Integer.parseInt(model.substring(model.lastIndexOf("|") + 1));

		// Created before the try block, so each choice exists and can be tested for emptiness even
		// when parsing fails.
		ChoiceParameter paperParameter = new ChoiceParameter(context, "paper", R.string.parameter_paper, true);
		ChoiceParameter trayParameter = new ChoiceParameter(context, "tray", R.string.parameter_tray, false);
		ChoiceParameter printoutParameter = new ChoiceParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
		ChoiceParameter duplexParameter = new ChoiceParameter(context, "duplexmode", R.string.parameter_duplexmode, false);

		try {
			// Get the printer definition
			AssetManager assetManager = context.getAssets();
			InputStream is = assetManager.open("printservice/" + model.substring(0, model.indexOf("|")) + ".dat");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

			// Read the printer ID's
			String id = reader.readLine();

			// Skip the printer model name
			reader.readLine();

			// Read up to the entry of the given model index
			String modelLine = null;
			// modelIndex acts as the entry's 1-based line number in the asset: the ID line is 1
			// and the name line is 2, so index 3 reads one line, the first model entry. Checking n
			// first means no extra line is read; with an index of 2 or less nothing is read, and
			// the later split on a null modelLine throws into the outer catch.
			int n = modelIndex - 2;
			while ((n > 0) && (modelLine = reader.readLine()) != null && modelLine.length() > 0)
				n--;

			// Skip the rest of the models list
			String line = null;
			while ((line = reader.readLine()) != null && line.length() > 0);

			// Read the paper list
			Vector<String> papers = new Vector<String>();
			// Each list ends at a blank line or end of file, and its entries are addressed by
			// 0-based position in the range fields of the model entry.
			while ((line = reader.readLine()) != null && line.length() > 0)
				papers.add(line);

			// Read the trays list
			Vector<String> bins = new Vector<String>();
			while ((line = reader.readLine()) != null && line.length() > 0)
				bins.add(line);

			// Read the printout modes list
			Vector<String> qualities = new Vector<String>();
			while ((line = reader.readLine()) != null && line.length() > 0)
				qualities.add(line);

			// Read the duplex modes list
			Vector<String> duplexes = new Vector<String>();
			while ((line = reader.readLine()) != null && line.length() > 0)
				duplexes.add(line);

			// Extract the printer ID's
			String[] ids = id.split("\\|");

			// Extract the options for the requested model
			String[] options = modelLine.split("\\|");

			// Build the printer key from the ID line and the model entry
			int j = options[0].indexOf(";");
			// The later split of printerKey counts fields across the whole ID line first and then
			// the model name, so keyFields[0], [2] and [3] depend on the ID line's field count.
			printerKey = id + "|" + (j < 0 ? options[0] : options[0].substring(0, j));

			// Gutenprint drivers need the version and the data path
			if (id.indexOf("gutenprint") >= 0) {
				// Trims trailing characters that sort above '9' (letters) from the second ID
				// field. For example, "5.3a" becomes "5.3", and the trim stops at the first digit
				// or '.'.
				int x = ids[1].length() - 1;
				while (ids[1].charAt(x) > '9')
					x--;
				extraOptions = "STP_VERSION=" + ids[1].substring(0, x + 1);
				// The process receives the data directory through its environment, not as an
				// option; the directory is the internal dir named by the first ID field.
				File dataPath = MemoryManager.getInternalDir(ids[0]);
				environment = new String[] {"STP_DATA_PATH="+dataPath.getAbsolutePath()};
			} else {
				// Without gutenprint there is no environment, and extraOptions comes only from
				// model field 5.
				extraOptions = null;
				environment = null;
			}

			// Append the model specific extra options
			if (options.length > 5)
				if (extraOptions != null)
					extraOptions += "," + options[5];
				else
					extraOptions = options[5];

			reader.close();

			// Extract the papers list
			j = options[1].indexOf(";");
			// Each of model fields 1 to 4 has the form "<ranges>;<default>", where ranges are
			// comma-separated "n" or inclusive "a-b" list indices. With "0-2,5;1", papers 0, 1, 2
			// and 5 are added, and the default is the second one added (paper 1), because the
			// default counts positions among the added entries.
			int defaultIndex = Integer.parseInt(options[1].substring(j + 1));
			String[] paperRanges;
			// An empty range part, as in ";0", adds no values, so this choice is later skipped by
			// applyParameters.
			if (options[1].substring(0, j).length() == 0)
				paperRanges = new String[0];
			else
				paperRanges = options[1].substring(0, j).split("\\,");

			PaperSize a4Paper = null;
			PaperSize letterPaper = null;
			PaperSize defaultPaperParameter = null;
			// k numbers the added entries in order across all ranges, which is what the default
			// index is compared against.
			int k = 0;
			for (int l = 0; l < paperRanges.length; l++) {
				j = paperRanges[l].indexOf("-");
				int start = Integer.parseInt(j < 0 ? paperRanges[l] : paperRanges[l].substring(0, j));
				int end = Integer.parseInt(j < 0 ? paperRanges[l] : paperRanges[l].substring(j + 1));
				for (int m = start; m <= end; m++) {
					// A paper line is id|name|"width height"|four margin numbers|optional option
					// string, with sizes in points.
					String[] paperData = papers.get(m).split("\\|");
					String[] sizeStr = paperData[2].split("\\ ");
					float width = Float.parseFloat(sizeStr[0]);
					float height = Float.parseFloat(sizeStr[1]);
					String[] marginFields = paperData[3].split("\\ ");
					RectF margins = new RectF(Float.parseFloat(marginFields[0]), Float.parseFloat(marginFields[1]), Float.parseFloat(marginFields[2]), Float.parseFloat(marginFields[3]));
					// The four margin numbers become Rect(f0, height - f3, f2, height - f1),
					// flipping y to a top-down origin. With height 842 and margins "10 12 585
					// 830", the area is (10, 12, 585, 830).
					Rect imageableArea = new Rect(Math.round(margins.left), Math.round(height - margins.bottom), Math.round(margins.right), Math.round(height - margins.top));
					String name = paperData[1];
					int code = 0;
					try {
						// Derives a string resource name: lowercase, drop '(', ')' and '-', and
						// turn runs of spaces into '_'. So "A4 (Borderless)" looks up
						// paper_a4_borderless. A missing field is ignored and leaves code at 0.
						Field field = R.string.class.getField("paper_" + name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_"));
						code = field.getInt(null);
					} catch (Exception e) {

					}

					PaperSize value = null;
					// With no resource, XmlPaperSize keeps the raw name; otherwise PaperSize gets
					// the localized string. Without field 4, the option string is built in inches:
					// 612 by 792 points gives "PaperSize=8.50x11.00".
					if (code == 0 )
						value = new XmlPaperSize(context, paperData[0], name, Math.round(width), Math.round(height), imageableArea, paperData.length > 4 ? paperData[4] : "PaperSize=" + format.format(width / 72.) + "x" + format.format(height / 72.));
					else						
						value = new PaperSize(context, paperData[0], code, Math.round(width), Math.round(height), imageableArea, paperData.length > 4 ? paperData[4] : "PaperSize=" + format.format(width / 72.) + "x" + format.format(height / 72.));

					// Matched on the paper id, not the name and ignoring case, so only entries
					// whose id is A4 or Letter take part in selectDefaultPaper below.
					if (value.getId().equalsIgnoreCase("a4"))
						a4Paper = value;
					if (value.getId().equalsIgnoreCase("letter"))
						letterPaper = value;

					if (defaultIndex == k) {
						defaultPaperParameter = value;
					}
					
					paperParameter.addValue(value);
					k++;
				}
			}
			
			// Sorting after the loop does not affect the default, which is held as an object
			// reference rather than a position.
			paperParameter.sortValues();

			// When both A4 and Letter exist, selectDefaultPaper decides the default, overriding the
			// index from the option field. Otherwise an index that matched nothing leaves the
			// default null.
			if ((letterPaper != null) && (a4Paper != null)) {
				defaultPaperParameter = selectDefaultPaper(a4Paper, letterPaper);
			}
			
			paperParameter.setDefaultValue(defaultPaperParameter);
			// A failure to select the default is reported but does not stop the parse of the
			// remaining lists.
			try {
				paperParameter.setSelectedValue(defaultPaperParameter, false);
			} catch (Exception e) {
				PrinterManager.reportError(e);
			}

			// Extract the trays list
			j = options[2].indexOf(";");	
			// defaultIndex is read again for trays, print modes and duplex.
			defaultIndex = Integer.parseInt(options[2].substring(j + 1));
			String[] binRanges;
			if (options[2].substring(0, j).length() == 0)
				binRanges = new String[0];
			else
				binRanges = options[2].substring(0, j).split("\\,");
			
			k = 0;
			for (int l = 0; l < binRanges.length; l++) {
				j = binRanges[l].indexOf("-");
				int start = Integer.parseInt(j < 0 ? binRanges[l] : binRanges[l].substring(0, j));
				int end = Integer.parseInt(j < 0 ? binRanges[l] : binRanges[l].substring(j + 1));
				for (int m = start; m <= end; m++) {
					// A tray line is id|name|value. The resource lookup here uses the same name
					// mangling as papers but without the "paper_" prefix.
					String[] data = bins.get(m).split("\\|");

					String name = data[1];
					int code = 0;
					try {
						Field field = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_"));
						code = field.getInt(null);
					} catch (Exception e) {

					}

					DeviceParameter value = null;

					if (code == 0 )
						value = new PaperBin(data[0], name, data[2]);
					else						
						value = new DeviceParameter(context, data[0], code, data[2]);

					trayParameter.addValue(value);

					// Unlike papers, the default tray is set as soon as it is met; if no position
					// matches, no default is set at all.
					if (defaultIndex == k) {
						trayParameter.setDefaultValue(value);
						try {
							trayParameter.setSelectedValue(value, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
					} 
					k++;
				}
			}
			
			// Extract the printout modes list
			j = options[3].indexOf(";");
			defaultIndex = Integer.parseInt(options[3].substring(j + 1));
			String[] qualityRanges;
			if (options[3].substring(0, j).length() == 0)
				qualityRanges = new String[0];
			else
				qualityRanges = options[3].substring(0, j).split("\\,");

			k = 0;
			for (int l = 0; l < qualityRanges.length; l++) {
				j = qualityRanges[l].indexOf("-");
				int start = Integer.parseInt(j < 0 ? qualityRanges[l] : qualityRanges[l].substring(0, j));
				int end = Integer.parseInt(j < 0 ? qualityRanges[l] : qualityRanges[l].substring(j + 1));
				for (int m = start; m <= end; m++) {
					// A print-mode line is id|name|value|detail. An empty value becomes "300", and
					// the detail string later supplies the options sent to the process.
					String[] data = qualities.get(m).split("\\|");

					if (data[2].length() == 0)
						data[2] = "300";

					String name = data[1];
					int code = 0;
					try {
						Field field = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_"));
						code = field.getInt(null);
					} catch (Exception e) {

					}

					KeyValueParameter value = null;

					if (code == 0 )
						value = new FixedKeyValueParameter(data[0], name, data[2], data[3]);
					else						
						value = new KeyValueParameter(context, data[0], code, data[2], data[3]);

					printoutParameter.addValue(value);

					if (defaultIndex == k) {
						printoutParameter.setDefaultValue(value);
						try {
							printoutParameter.setSelectedValue(value, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
					}
					k++;
				}
			}

			// Extract the duplex modes list
			j = options[4].indexOf(";");
			defaultIndex = Integer.parseInt(options[4].substring(j + 1));
			String[] duplexRanges;
			if (options[4].substring(0, j).length() == 0)
				duplexRanges = new String[0];
			else
				duplexRanges = options[4].substring(0, j).split("\\,");
			
			k = 0;
			for (int l = 0; l < duplexRanges.length; l++) {
				j = duplexRanges[l].indexOf("-");
				int start = Integer.parseInt(j < 0 ? duplexRanges[l] : duplexRanges[l].substring(0, j));
				int end = Integer.parseInt(j < 0 ? duplexRanges[l] : duplexRanges[l].substring(j + 1));
				for (int m = start; m <= end; m++) {
					// A duplex line is id|name|value, and the value is later split into process
					// options.
					String[] data = duplexes.get(m).split("\\|");

					String name = data[1];
					int code = 0;
					try {
						Field field = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_"));
						code = field.getInt(null);
					} catch (Exception e) {

					}

					StringParameter value = null;

					if (code == 0 )
						value = new FixedStringParameter(data[0], name, data[2]);
					else						
						value = new StringParameter(context, data[0], code, data[2]);

					duplexParameter.addValue(value);

					if (defaultIndex == k) {
						duplexParameter.setDefaultValue(value);
						try {
							duplexParameter.setSelectedValue(value, false);
						} catch (Exception e) {
							PrinterManager.reportError(e);
						}
					}
					k++;
				}
			}
		
		} catch (Exception e) {
		  // Parse errors are reported and swallowed, so the driver is still built with whatever
		  // choices were filled before the failure.
		  PrinterManager.reportError(e);
			e.printStackTrace();
		}

		// Only choices with at least one value are applied, in the order paper, print mode, tray,
		// duplex.
		if (paperParameter.getValuesList().size() > 0)
			applyParameters(paperParameter);
		if (printoutParameter.getValuesList().size() > 0)
			applyParameters(printoutParameter);
		if (trayParameter.getValuesList().size() > 0)
			applyParameters(trayParameter);
		if (duplexParameter.getValuesList().size() > 0)
			applyParameters(duplexParameter);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PrintPage> input, int copies, PrintProgressListener printProgressListener) {
		if (!super.checkPrintAllowed(input, copies, printProgressListener))
			return false;
		
		PrintResult result = PrintResult.OK;
		int totalPages = 0;
		printProgressListener.onStart();

		if (printerKey != null) {
			Bitmap bitmap = null;
			try {
				String[] keyFields = printerKey.split("\\|");

				int bandHeight = 0;
				int rowBytes = 0;
				byte[] buffer = null;

				int outputWidth = 0;
				int outputHeight = 0;
				int offsetX = 0;
				int offsetY = 0;

				int dpiX = getParameters().getHorizontalDpi();
				int dpiY = getParameters().getVerticalDpi();

				// Both axes are halved together, keeping their ratio, until neither exceeds 600.
				// For example, 1440x720 becomes 720x360 and then 360x180.
				while (dpiX > 600 || dpiY > 600) {
					dpiX = dpiX / 2;
					dpiY = dpiY / 2;
				}

				bandHeight = 1024;

				// Decide whether to reduce resolution
				if (keyFields[3].toLowerCase().indexOf("h470") >= 0 && transport.getClass().equals(TransportUsb.class)) {
					dpiX = dpiX / 3;
					if (dpiX < 100)
						dpiX = 100;
					dpiY = dpiY / 3;
					if (dpiY < 100)
						dpiY = 100;
				}

				// Calculate the actual band height
				int rightMargin;
				boolean noMem = false;
				int TEST_BUFFER_SIZE = 65536;
				// Tries band heights from 1024 down, halving each time. It stops once a band
				// bitmap stays under 16 MiB of ARGB data and a 64 KiB array plus a 1024x256 test
				// bitmap can still be allocated. With an output width of 4960 px, 1024 rows need
				// about 20.3 MB, so 512 rows (about 10.2 MB) is the first that passes.
				while (bandHeight > 4) {
					MemoryManager.collectGarbage();
					try {
						// Point margins are converted to pixels. With a page width of 612, a print
						// area from 18 to 594 and 300 dpi, offsetX and rightMargin are both 75, so
						// outputWidth is 2550 - 150 = 2400. outputHeight first holds the bottom
						// margin and is then reused for the height.
						offsetX = getParameters().getPrintArea().left * dpiX / 72;
						rightMargin = (getParameters().getWidth() - getParameters().getPrintArea().right) * dpiX / 72;
						offsetY = getParameters().getPrintArea().top * dpiY / 72;
						outputHeight = (getParameters().getHeight() - getParameters().getPrintArea().bottom) * dpiY / 72;

						outputWidth = getParameters().getWidth() * dpiX / 72 - offsetX - rightMargin;
						outputHeight = getParameters().getHeight() * dpiY / 72 - offsetY - outputHeight;

						if (outputWidth * 4 * bandHeight < 16777216) {
							bitmap = Bitmap.createBitmap(outputWidth, bandHeight, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								// Row size of the band bitmap
								rowBytes = bitmap.getRowBytes();

								// Allocate the memory for the buffer
								buffer = new byte[rowBytes * bandHeight];

								// Make sure that more memory can still be
								// allocated after the band buffer
								byte[] testBuffer = new byte[TEST_BUFFER_SIZE];
								if (testBuffer != null) {
									Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (testBitmap != null) {
										testBitmap.recycle();
										break;
									}
								}
							}
						}
						bandHeight /= 2;
						continue;
					} catch (OutOfMemoryError e) {
					}
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!noMem && bandHeight < 256) {
						noMem = true;
						MemoryManager.collectGarbage();
					}
					buffer = null;
					bandHeight /= 2;
				}

				MemoryManager.collectGarbage();
				// A null bitmap here means no band of more than 4 rows fit, so the page is
				// reported as too large.
				if (bitmap == null) {
					result = PrintResult.PRINTING_ERROR;
					result.setDetail(Result.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				if (result == PrintResult.OK) {
					printProgressListener.onSending();
					
          if (transport instanceof TransportIpp) {
            ((TransportIpp) transport).setCredentials(driverVersion, driverVendor);
          }

					totalPages = 0;

					// Send the job, again after the transport was upgraded
					while (result == PrintResult.OK) {
						IjsProcess ijsgutenprint = null;
						OutputStream os = null;
						os = transport.openStream(false);

						String[] options;

						// OutputFD=2 pairs with pumping ijsgutenprint.errorStream below, which is
						// where the printer data is read from. Each option is split on '=' into a
						// key and a value when it is sent.
						options = new String[] {"OutputFD=2", "NumChan=3", "BitsPerSample=8", "ColorSpace=DeviceRGB", "Width=" + String.valueOf(outputWidth), "Height=" + String.valueOf(outputHeight), "Dpi=" + dpiX + "x" + dpiY};

						String[] defaultArray = extraOptions != null ? extraOptions.split("\\,") : new String[0];

						// The selected paper's option string, the print mode's detail, the duplex
						// value and the tray label are each split on commas. A missing choice
						// yields an empty array.
						String[] paperArray = ((PaperSize) getParameters().getPaper().getSelectedValue()).format.split("\\,");

						String[] mediaArray = null;
						ChoiceParameter printoutOpt = getParameters().getParameter("printoutmode");
						if (printoutOpt != null)
							if (((KeyValueParameter) printoutOpt.getSelectedValue()).detail != null)
								mediaArray = ((KeyValueParameter) printoutOpt.getSelectedValue()).detail.split("\\,");
							else
								mediaArray = new String[0];
						else
							mediaArray = new String[0];

						String[] duplexArray = null;
						ChoiceParameter duplexOpt = getParameters().getParameter("duplexmode");
						if (duplexOpt != null)
							if (((StringParameter) duplexOpt.getSelectedValue()).value != null)
								duplexArray = ((StringParameter) duplexOpt.getSelectedValue()).value.split("\\,");
							else
								duplexArray = new String[0];
						else
							duplexArray = new String[0];

						String[] inputArray = null;
						ChoiceParameter inputOpt = getParameters().getParameter("tray");
						if (inputOpt != null)
							if (((DeviceParameter) inputOpt.getSelectedValue()).label != null)
								inputArray = ((DeviceParameter) inputOpt.getSelectedValue()).label.split("\\,");
							else
								inputArray = new String[0];
						else
							inputArray = new String[0];

						// Locate the driver binary
						File driver = new File(MemoryManager.getInternalDir(keyFields[0]), keyFields[2]);
						
						// Start ijsgutenprint
						ijsgutenprint = new IjsProcess(driver, environment);
						// A new pump is made for every attempt, so a retry after a transport
						// upgrade first interrupts the previous thread.
						if (writerThread != null) {
							writerThread.interrupt();
						}
						writerThread = new StreamPump();
						writerThread.begin(ijsgutenprint.errorStream, os);

						try {
							// Send the options
							if (!ijsgutenprint.handshake()) {
								throw new IJSException();
							}

							if (!ijsgutenprint.startJob()) {
								throw new IJSException();
							}
							// The order is handshake, startJob, setOption(0), then string options:
							// base, extra, print mode, duplex, tray, paper. Any false return
							// aborts through IJSException.
							if (!ijsgutenprint.setOption(0)) {
								throw new IJSException();
							}

							for (int j = 0; j < options.length; j++) {
								String[] f = options[j].split("\\=");
								if (!ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							for (int j = 0; j < defaultArray.length; ++j) {
								String[] f = defaultArray[j].split("\\=");
								if (!ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							for (int j = 0; j < mediaArray.length; j++) {
								if (mediaArray[j].equals(""))
									continue;
								String[] f = mediaArray[j].split("\\=");
								// Entries keyed "Quality:SpeedMech" are never sent. Empty entries,
								// for example from a trailing comma, are skipped.
								if (!"Quality:SpeedMech".equals(f[0]) && !ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							for (int j = 0; j < duplexArray.length; j++) {
								if (duplexArray[j].equals(""))
									continue;
								String[] f = duplexArray[j].split("\\=");
								if (!ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							for (int j = 0; j < inputArray.length; j++) {
								if (inputArray[j].equals(""))
									continue;
								String[] f = inputArray[j].split("\\=");
								if (!ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							for (int j = 0; j < paperArray.length; j++) {
								if (paperArray[j].equals(""))
									continue;
								String[] f = paperArray[j].split("\\=");
								if (!ijsgutenprint.setStringOption(0, f[0], f[1])) {
									throw new IJSException();
								}
							}

							// Print each page
							for (int n = 0; n < copies; n++) {
								// Print each page in turn
								for (int page = 0; page < input.size(); page++) {
									// Check for cancel
									if (printProgressListener.isCancelled()) {
										// Cancelling breaks only the page loop. Each remaining
										// copy breaks at once, the job is then closed normally,
										// and the result becomes CANCEL at the end.
										break;
									}
									printProgressListener.onPageStart(page);
									// Each page is framed by finishJob before its data and cancel
									// after it, with a wait for the pump after each call.
									PrintPage printPage = input.elementAt(page);

									// Get ready for the next page
									if (!ijsgutenprint.finishJob()) {
										throw new IJSException();
									}

									// Wait for the stream pump thread to catch up
									while (writerThread.isAlive() && !writerThread.isStalled()) {
										Thread.yield();
									}
									if (!writerThread.isAlive()) {
										Exception ijsException = writerThread.getError();
										if (ijsException != null) {
											throw ijsException;
										}
									}

									printProgressListener.onPageProgress(page, 0);

									// Render and send the page band by band
									int y = 0;
									// The last band may be shorter: 3000 rows with a 512-row band
									// gives five bands of 512 and one of 440.
									while (y < outputHeight) {
										int height = outputHeight - y;
										if (height > bandHeight) {
											height = bandHeight;
										}

										// The previous band's bitmap, including the one kept from
										// the sizing loop, is freed before the next band is
										// rendered.
										if (bitmap != null) {
											bitmap.recycle();
											bitmap = null;
											MemoryManager.collectGarbage();
										}
										try {
											Rect area = new Rect(offsetX, y + offsetY, outputWidth + offsetX, y + offsetY + height);
											bitmap = printPage.getBitmap(area);
										} catch (OutOfMemoryError e) {
											MemoryManager.collectGarbage();

											bandHeight /= 2;
											String message = null;
											if (bandHeight < 4) {
												message = context.getString(R.string.error_oom);
												throw new Exception(message);
											}

											buffer = new byte[rowBytes * bandHeight];
											continue;
										}

										// ARGB_8888 pixels are copied in RGBA byte order, so the
										// first three bytes of each pixel are red, green and blue.
										bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));

										// Convert the ARGB rows to RGB in place
										int pos = 0;
										// Compacts each row in place to packed RGB at the start of
										// buffer, and sends it before the next row overwrites it.
										// Reads stay ahead of writes (4 bytes read per 3 written),
										// and pad skips any row padding beyond width*4. For a
										// width of 2, bytes 0-2 and 4-6 go to 0-5.
										int limit = bitmap.getWidth() * 3;
										int pad = bitmap.getRowBytes() - bitmap.getWidth() * 4;
										for (int k = 0; k < height; k++) {
											int rgbLength = 0;
											do {
												buffer[rgbLength] = buffer[pos];
												buffer[rgbLength+1] = buffer[pos+1];
												buffer[rgbLength+2] = buffer[pos+2];
												rgbLength += 3;
												pos += 4;
											} while (rgbLength < limit);
											pos += pad;
											if (!ijsgutenprint.writeData(0, buffer, 0, rgbLength)) {
												throw new IJSException();
											}
											// Wait for the stream pump thread
											// to catch up
											while (writerThread.isAlive() && !writerThread.isStalled()) {
												Thread.yield();
											}
											if (!writerThread.isAlive()) {
												Exception ex = writerThread.getError();
												if (ex != null) {
													throw ex;
												}
											}
										}
										y += height;
										// Progress is an integer percentage: 1536 rows of 3000
										// gives 51.
										printProgressListener.onPageProgress(page, y * 100 / outputHeight);
									}

									// Finish the current page
									if (!ijsgutenprint.cancel()) {
										throw new IJSException();
									}

									// Wait for the stream pump thread to catch up
									while (writerThread.isAlive() && !writerThread.isStalled()) {
										Thread.yield();
									}
									if (!writerThread.isAlive()) {
										Exception ex = writerThread.getError();
										if (ex != null) {
											throw ex;
										}
									}
									// Counts pages sent across all copies, so 3 pages with 2
									// copies reports 6.
									totalPages++;
								}
							}
						
							// After the pages come unsetOption(0), endJob and a zero exit status.
							// The final wait lets the pump read to end of stream and write out its
							// buffered data before the stream is flushed.
							printProgressListener.onSendingFinished();
							
							// Unset the option we set earlier
							if (!ijsgutenprint.unsetOption(0)) {
								throw new IJSException();
							}

							// Wait for the stream pump thread to catch up
							while (writerThread.isAlive() && !writerThread.isStalled()) {
								Thread.yield();
							}
							if (!writerThread.isAlive()) {
								Exception ex = writerThread.getError();
								if (ex != null) {
									throw ex;
								}
							}

							// End the job
							if (!ijsgutenprint.endJob()) {
								throw new IJSException();
							}

							// Wait for ijsgutenprint to exit
							if (ijsgutenprint.waitForExit() != 0) {
								throw new IJSException();
							}

							// Wait until all of ijsgutenprint's output has been forwarded
							while (writerThread.isAlive()) {
								Thread.yield();
							}

							Exception ex = writerThread.getError();
							if (ex != null) {
								throw ex;
							}

						} catch (Exception e) {
							// The stream and the process are torn down first. An IOException or
							// "Broken pipe" that is not the pump's own error is wrapped so that
							// its message carries the process's remaining output; anything else is
							// rethrown as is.
							try {
								os.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								ijsgutenprint.destroy();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							Exception pumpError = writerThread.getError();
							if (e != pumpError && (e instanceof IOException || "Broken pipe".equals(e.getMessage()))) {
								throw new IJSException(e);
							}
							throw e;
						}
						os.flush();

						try {
							// The transport reports a failure either as a returned message, which
							// becomes ERROR_TRANSPORT, or as an exception, whose message decides
							// the 426 and 401 handling below.
							String transportError = transport.getError();
							if (transportError != null) {
								result = PrintResult.PRINTING_ERROR;
								Result detail = Result.ERROR_TRANSPORT;
								detail.setMessage(transportError);
								result.setDetail(detail);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// indexOf > 0 requires the status text after the start of the message.
							// A 426 reply retries with the upgraded transport; a 401 reply ends
							// the job with ERROR_UNAUTHORIZED. Any other error closes the
							// transport and rethrows.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIpp && !((TransportIpp) transport).isUpgraded()) {
								// Retry the job with the upgraded transport
								((TransportIpp) transport).setUpgraded(true);
								try {
									transport.close();
								} catch (Exception e1) {
									result = PrintResult.PRINTING_ERROR;
									Result detail = Result.ERROR_INTERNAL;
									detail.setMessage(e1.getMessage());
									result.setDetail(detail);
								}
								// Reruns the whole job over the upgraded transport unless closing
								// failed, in which case result is no longer OK and the loop ends.
								continue;
							}
							// Errors other than 401 close the transport and rethrow to the outer
							// catch. A 401 instead ends the job with ERROR_UNAUTHORIZED and the
							// server's message.
							if (message == null || message.indexOf("HTTP error 401") <= 0) {
								try {
									transport.close();
								} catch (Exception e1) {
									Result detail = Result.ERROR_INTERNAL;
									detail.setMessage(e1.getMessage());
									PrintResult.PRINTING_ERROR.setDetail(detail);
								}
								throw e;
							}
							result = PrintResult.PRINTING_ERROR;
							Result.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setDetail(Result.ERROR_UNAUTHORIZED);
							try {
								transport.close();
							} catch (Exception e1) {
								Result detail = Result.ERROR_INTERNAL;
								detail.setMessage(e1.getMessage());
								PrintResult.PRINTING_ERROR.setDetail(detail);
							}
							break;
						}
						try {
							transport.close();
						} catch (Exception e) {
							// A failure to close after a successful send still marks the job as an
							// internal error.
							result = PrintResult.PRINTING_ERROR;
							Result detail = Result.ERROR_INTERNAL;
							detail.setMessage(e.getMessage());
							result.setDetail(detail);
						}

						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				result = PrintResult.PRINTING_ERROR;
				String message = e.getMessage();
				Result detail = Result.ERROR_INTERNAL;

				// Connection failures are recognized only by these message substrings; any other
				// message stays ERROR_INTERNAL.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")))
					detail = Result.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;

				detail.setMessage(message);
				result.setDetail(detail);
				PrinterManager.reportError(e);
			} finally {
				// Frees whichever band bitmap is current when the job ends, whether it succeeded
				// or failed.
				if (bitmap != null)
					bitmap.recycle();
			}
		} else {
			// A null printerKey means the constructor could not read this model's definition, so
			// the model string is reported as unsupported.
			result = PrintResult.PRINTING_ERROR;
			Result detail = Result.ERROR_PRINTER_UNSUPPORTED;
			detail.setMessage(model);
			result.setDetail(detail);
		}
		
		// Cancellation overrides any other result, including errors that occurred after the
		// cancel.
		if (printProgressListener.isCancelled())
			result = PrintResult.CANCEL;
		
		printProgressListener.onFinish(result, input.size(), totalPages);
		return true;
	}

	/**
	 * An exception that indicates an error running ijsgutenprint.
	 */
	protected class IJSException extends Exception {

		/**
		 * The message is built lazily in getMessage from the pump's leftover output, not stored at
		 * construction.
		 */
		public IJSException() {
			super();
		}

		/**
		 * The cause is printed and reported but not kept as this exception's cause.
		 */
		public IJSException(Exception e) {
			this();
			e.printStackTrace();
      PrinterManager.reportError(e);
		}

		@Override
		public String getMessage() {
			while (writerThread.isAlive()) {
				Thread.yield();
			}
			synchronized (writerThread) {
				String error = new String(writerThread.buffer, 0, writerThread.bufferLength);
				return error.length() > 0 ? "IJS Error: " + error : "IJS Error";
			}
		}

	}

	/**
	 * A thread that forwards the output of ijsgutenprint to the printer
	 * stream.
	 */
	protected class StreamPump extends Thread {
		InputStream input;
		OutputStream output;
		/**
		 * Output accumulates here and reaches the printer stream only when the next chunk would
		 * overflow it, or at end of input. bufferLength counts the pending bytes.
		 */
		final byte[] buffer = new byte[8192];
		int bufferLength = 0;
		Exception error;
		/**
		 * waiting and lastReadTime are guarded by this thread's monitor, so isStalled reads a
		 * consistent pair.
		 */
		boolean waiting;
		long lastReadTime;

		/**
		 * Must be called once per pump, since a Thread can be started only once.
		 */
		public void begin(InputStream is, OutputStream os) {
			input = is;
			output = os;
			start();
		}

		@Override
		public void run() {
			final byte[] data = new byte[4096];
			try {
				for (int count = readChunk(data); count != -1; count = readChunk(data)) {
					if (bufferLength + count > buffer.length && !flushBuffer()) {
						return;
					}
					System.arraycopy(data, 0, buffer, bufferLength, count);
					bufferLength += count;
				}
				flushBuffer();
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
	      PrinterManager.reportError(e);
			}
		}

		/**
		 * Whether the thread has been waiting for input for more than 10 ms.
		 */
		boolean isStalled() {
			boolean stalled = false;
			if (isAlive()) {
				synchronized (this) {
					if (waiting) {
						stalled = (System.currentTimeMillis() - lastReadTime) > 10;
					}
				}
			}
			return stalled;
		}

		/**
		 * Marks the blocking read so that other threads can tell that the pump is waiting for
		 * input rather than writing.
		 */
		int readChunk(byte[] data) throws IOException {
			synchronized (this) {
				waiting = true;
				lastReadTime = System.currentTimeMillis();
			}
			final int count = input.read(data);
			synchronized (this) {
				waiting = false;
			}
			return count;
		}

		/**
		 * For bjnp URIs the buffer is written in pieces, each ending just before a marker, with a
		 * flush after each piece. A marker at the current start is not split on, and a marker that
		 * does not fully fit before bufferLength is not split on either. With markers at 0 and
		 * 300, bytes 0-299 are written and flushed, then the rest from 300.
		 */
		boolean flushBuffer() {

			try {
				// For BJNP the data is written in chunks split before each
				// "ESC [ K" command and each XML header
				if(transport.getUri().startsWith("bjnp://"))
				{
					int posStart=0;
					for(int a=0; a<bufferLength; a++)
					{
						if (buffer[a]==0x1B)
							{
								if((a+5<bufferLength && buffer[a+1]=='[' && buffer[a+2]=='K' && buffer[a+3]==2 && buffer[a+4]==0 && buffer[a+5]==0)
									&& a>posStart)
								{
									output.write(buffer,posStart,a-posStart);
									output.flush();						
									posStart=a;
								}
							}
						else if (buffer[a]==0x3c)
						{
							if((a+5<bufferLength && buffer[a+1]=='?' && buffer[a+2]=='x' && buffer[a+3]=='m' && buffer[a+4]=='l' && buffer[a+5]==0x20)
								&& a>posStart)
							{
								output.write(buffer,posStart,a-posStart);
								output.flush();						
								posStart=a;
							}		
						}
					}
					if(posStart<bufferLength)
						output.write(buffer, posStart, bufferLength-posStart);					
				}
				else
				{		
					output.write(buffer, 0, bufferLength);
				
				}
			} catch (Exception e) {
				error = e;
				// On failure the buffer keeps its bytes, because bufferLength is reset only after
				// a successful write.
				return false;
			}
			bufferLength = 0;
			return true;
		}

		Exception getError() {
			return error;
		}
	}

}
