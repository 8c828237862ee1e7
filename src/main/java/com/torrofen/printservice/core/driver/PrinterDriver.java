/*
 * Base for printer drivers. It holds the printer name, model, driver info, a transport and an
 * Android Context, plus one PrintOptions set for each of the DEFAULT, FILES and IMAGES contexts.
 * The current mode picks which set getParameters returns, and configure can switch mode and then
 * have that set choose paper by size. Subclasses register choices through applyParameters so that
 * all three sets receive them. checkPrintAllowed gates printing on a license result kept in the
 * default SharedPreferences.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.Result;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.FilesOptions;
import com.torrofen.printservice.core.printerparameters.ImagesOptions;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.PrintOptions;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.security.Request;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class PrinterDriver {

	protected String name;
	protected String model;
	protected String driverVendor;
	protected String driverVersion;
	protected TransportBase transport;
	protected Context context;
	
	private ContextType mode;
	
	/**
	 * Filled in the constructor with DEFAULT, FILES and IMAGES entries; a mode without an entry
	 * gets null from getParameters.
	 */
	private Map<ContextType, PrintOptions> parameterSets = new EnumMap<ContextType, PrintOptions>(ContextType.class);
	
	public PrinterDriver(String name, String model, TransportBase transport, Context context) {
		this.name = name;
		this.model = model;
		this.transport = transport;
		this.context = context;
		mode = ContextType.DEFAULT;
		
		parameterSets.put(ContextType.DEFAULT, new PrintOptions(ContextType.DEFAULT));
		parameterSets.put(ContextType.FILES, new FilesOptions());
		parameterSets.put(ContextType.IMAGES, new ImagesOptions());
	}
	
	public String getName() {
		return name;
	}
	
	public String getModel() {
		return model;
	}
	
	public PrintOptions getParameters() {
		return parameterSets.get(mode);
	}
	
	public ContextType getMode() {
		return mode;
	}
	
	public void setMode(ContextType mode) {
		this.mode = mode;
	}
	
	public PrintOptions getParameters(ContextType mode) {
		return parameterSets.get(mode);
	}

	public void setDriverInfo(String driverVendor, String driverVersion) {
		this.driverVendor = driverVendor;
		this.driverVersion = driverVersion;
	}
	
	/**
	 * A null mode keeps the current mode, but the same null is still passed to selectPaper; paper
	 * is chosen in the set for whatever mode is current afterwards.
	 */
	public void configure(int width, int height, ContextType mode) {
		if (mode != null) {
			this.mode = mode;
		}
		getParameters().selectPaper(width, height, mode);
	} 
	
	/**
	 * Does nothing in this class.
	 */
	public void setDriverOption(int type, int optionNumber, int value) {		
	}
	
	/**
	 * Returns true when licensed. Otherwise it sends PRINTING_ERROR with the free-version detail
	 * to the listener, reporting 0 of pages.size() pages printed, and returns false; the listener
	 * is used only on that refused path.
	 */
	public boolean checkPrintAllowed(Vector<PrintPage> pages, int copies, PrintProgressListener listener) {
    	boolean free = false;
    	if (isLicensed()) {
    		free = true;
    	} else {    		
    		PrintResult result = PrintResult.PRINTING_ERROR;
    		result.setDetail(Result.ERROR_FREE_VERSION);
    		listener.onFinish(result, pages.size(), 0);
    	}
    	return free;
	}
	
	// Unlicensed builds re-check the license in the background and store the server's answer
	private boolean isLicensed() {
		boolean allowed = true;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		final String licenseId = preferences.getString("ltid", null);
		// getString falls back to the empty string, so a missing key goes to the background-check
		// branch rather than the null branch.
		final String result = preferences.getString("result", "");
		
		// A stored "255", or a package name containing one of the listed substrings, allows
		// printing with no network call.
		if (result == null) {
			allowed = false;			
		} else if (result.equals("255") ||
				context.getPackageName().contains("com.torrofen.printhand.premium") ||
				context.getPackageName().contains("com.torrofen.printhand") ||
				context.getPackageName().contains("com.hammermill.premium") ||
				context.getPackageName().contains("com.happy2print.premium")) {
		} else {			
			// The check runs on its own thread with a 15-second timeout, and this call does not
			// wait for it. A result returned by the server is seen only by a later call, once the
			// body is stored under "result".
			new Thread() {
				@Override
				public void run() {
					Request request = Request.create(context);
					request.setTimeout(15000);
					request.addFormParam("id", licenseId);
					request.addFormParam("devId", PrinterManager.getDeviceId2());
					try {
						request.post(System.getProperty(PrinterManager.SERVER_SETTING, "http://license.example") + "/php/CheckPrintLicense.php");
						request.logResponse();
						if (request.isSuccessful()) {
							String result = request.readBody();
					        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					        preferences.edit().putString("result", result).commit();
						}
					} catch (Exception e) {
						// On any failure the error is printed and reported, and the stored result
						// is left unchanged.
						e.printStackTrace();
						PrinterManager.reportError(e);
					} finally {
						// Disconnects whether the post succeeded or threw.
						if (request != null) {
							request.disconnect();
						}
					}
				}
			}.start();
			// This attempt is refused even if the background check later succeeds.
			allowed = false;
		}
		return allowed;
	}
	
	/**
	 * DEFAULT receives the given parameter, while FILES and IMAGES each receive their own object
	 * from parameter.copy(), so the three sets never share one instance.
	 */
	protected void applyParameters(ChoiceParameter parameter) {
		parameterSets.get(ContextType.DEFAULT).addParameter(parameter);
		parameterSets.get(ContextType.FILES).addParameter(parameter.copy());
		parameterSets.get(ContextType.IMAGES).addParameter(parameter.copy());
	}
	
	/**
	 * Letter is chosen only when the default locale exactly equals en_US, en_CA or fr_CA and the
	 * campaign id is not the one excluded value. For example, Locale.UK, or en_US with a variant,
	 * gets a4.
	 */
	protected PaperSize selectDefaultPaper(PaperSize a4, PaperSize letter) {
		Locale locale = Locale.getDefault();
		PaperSize paperSize = a4;
		if (!PrinterManager.getCampaignId().equals("thermofisher") &&
				(locale.equals(Locale.CANADA) || locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.US))) {
			paperSize = letter;
		}
		return paperSize;
	}
	
	public void setTransport(TransportBase transport) {
		this.transport = transport;
	}

	/**
	 * A bitmap-backed canvas whose drawPicture replays the picture's recorded drawing straight
	 * onto itself through Picture.draw.
	 */
	public static class PictureCanvas extends Canvas {

		public PictureCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawPicture(Picture picture) {
            picture.draw(this); 
		}
	}
	
}
