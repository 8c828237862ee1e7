/*
 * Java side of a JNI bridge to a native SANE scanner library. It loads and initialises the
 * library, then wraps device discovery, opening, option access and scanning in static methods.
 * Most wrappers hold the libLock monitor around the native call, so calls made through them never
 * overlap, and several route to SaneStandIn when standIn is set. saneInit must succeed first; open
 * registers handles in openDevices and close removes them. Native code calls back into
 * getDevicesCallback and scanMsg, which forward to the observer and listener stored last.
 * Discovered devices and saved id strings are also turned into Printer objects.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.core.connection.SaneConnection;
import com.torrofen.printservice.core.driver.SaneDriver;
import com.torrofen.printservice.core.driver.ScannerDriver;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.R;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaneNative {
    
    /**
     * Maps each handle from a successful open to its device name. It is created lazily under
     * libLock and used to refuse a second open of the same name.
     */
    static SparseArray<String> openDevices = null;
    /**
     * Target of native discovery callbacks; it is replaced by each getDevices or getDevicesStep
     * call not blocked by discoveryRunning.
     */
    static DiscoveryCallback deviceCallback = null;
    /**
     * Resolved against the directory passed to saneInit.
     */
    public static final String libJniName = "lib/libsanejni.so"; 
    
    /**
     * Library status codes returned by libStatus; getLibStatusString maps them to their names.
     */
    public final static int LS_BAD_LIB_FORMAT = 5;
    public final static int LS_NOT_INSTALLED = 4;
    public final static int LS_SANE_INIT_ERROR = 3;
	public final static int LS_FUNCS_INIT_ERROR = 2;
	public final static int LS_NOT_LOADED = 1;
	public final static int LS_OK = 0;
    
	public final static String XEROX_MFP_LIB = "Samsung, Xerox";
	public final static String CANON_LIB = "Canon";
	
	private static Context AppContext = null;
	
	/**
	 * Result code of the last bitmap scan, read through getSaneError.
	 */
	private static int saneError = 0;
	/**
	 * True for the duration of a bitmap scan; while it is set, getDevices and getDevicesStep skip
	 * discovery and return 3.
	 */
	static volatile boolean discoveryRunning = false;
    
    public static class SaneException extends Exception {		
		public SaneException(String comment) {				
			super(comment);
		}
		
		public SaneException() {
		}	
	}
    
	/**
	 * Maps SANE option names and mode values to string resource ids; SaneParameterValue uses it to
	 * localize string values.
	 */
	public static final HashMap<String, Integer> localStrings = new HashMap<String, Integer>();
	
	static {
    	localStrings.put("mode", R.string.sanestr_scan_mode);
    	localStrings.put("resolution", R.string.sanestr_resolution);
    	localStrings.put("depth", R.string.sanestr_bit_depth);
    	
    	localStrings.put("Lineart", R.string.sanestr_lineart);
    	localStrings.put("Gray", R.string.sanestr_gray);
    	localStrings.put("Color", R.string.sanestr_color);
	}
	
	/**
	 * Raw native entry points; the static wrappers below add locking, SaneStandIn routing and
	 * UnsatisfiedLinkError handling.
	 */
	static native String[] getDevices();
	public static native int tryJPEG(String fname) ;
	static native int extGetDevices();
	static native int extGetDevicesStep();
	public static native void resetDiscovery();
	
	private static native int[] getParams(int devNum);
	private static native int Start(int devNum);
	private static native int ScanImage(int devNum, Bitmap bmp, String[] fname, int[] spars);
	
	static native byte[] saneScan(int deviceHandle, int[] params);
	static native void saneClose(int deviceHandle);
	private static native int saneInitialize(String libLocation);
	private static native void saneFinalize();
	static native int saneOpen(String name);
	
	static native int getLibStatus();
	static native int getOptionDescription(int deviceHadle, int index, Object sDesc);
	static native int SaneWordSize();
	static native int SaneControlOption(int deviceHandle, int optionIndex, int action, byte[] buf);
	static native int[] getImageParams();
	
	static native void setMaxBufferSize(int maxScanSize, int conversionBufferSize);
	static native int getErrorDetail();

	/**
	 * Size of the last bitmap scan as reported by getParams; it stays zero until a scan starts
	 * successfully.
	 */
	private static int imageWidth, imageHeight;
	
	/**
	 * The array object itself is the shared monitor; its contents are not read here.
	 */
	static volatile boolean[] libLock = new boolean[] {true};
	
	/**
	 * Set only after initialisation succeeds. Until then libStatus reports LS_NOT_LOADED, which is
	 * what lets saneInit proceed.
	 */
	static volatile boolean libLoaded = false;

	/** Setting (system property) that puts SaneStandIn in place of an absent native library. */
	public static final String STAND_IN_SETTING = "com.torrofen.printservice.sane.standin";

	/** True while SaneStandIn serves the native calls. */
	static volatile boolean standIn = false;
	
	/**
	 * Codes outside the known set map to "UNKNOWN".
	 */
	public static String getLibStatusString(int code) {
		String result;
		
		switch (code) {
		case LS_OK: result =  "LS_OK"; break;
		case LS_NOT_LOADED: result = "LS_NOT_LOADED"; break;
		case LS_FUNCS_INIT_ERROR: result = "LS_FUNCS_INIT_ERROR"; break; 
		case LS_SANE_INIT_ERROR: result = "LS_SANE_INIT_ERROR"; break; 
		case LS_NOT_INSTALLED: result =  "LS_NOT_INSTALLED"; break;
		case LS_BAD_LIB_FORMAT: result =  "LS_BAD_LIB_FORMAT"; break;
		default: result = "UNKNOWN";
		}
		
		return result;
	}
	  
	/**
	 * Returns the first dotted IPv4 address in the name, with each octet limited to 0–255, or null
	 * when none appears.
	 */
	public static String extractIPfromSaneString(String deviceName) {
		String result = null;
		
		Pattern IP_ADDRESS = Pattern.compile( "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" );
	    Matcher matcher = IP_ADDRESS.matcher(deviceName);
	    if (matcher.find()) {
	      result = matcher.group();
	    }
		
		return result;
	}

	public static Context getAppContext() {
		return AppContext;
	}
	
	/**
	 * Closes the handle and forgets it in openDevices; a native method that cannot be linked is
	 * only logged.
	 */
	public static void close(int sHandle) {
		MemoryManager.debug("SaneNative", "close begin");
		synchronized (libLock) {
			try {
				if (standIn) SaneStandIn.saneClose(sHandle); else saneClose(sHandle);
				if(openDevices!=null) openDevices.remove(sHandle);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			
		}
		MemoryManager.debug("SaneNative", "close end");
	}

	/**
	 * Returns the non-negative handle from the library, or -2 when this name is already open, or
	 * -1 if the native method cannot be linked. Other negative results from the library are passed
	 * through without being registered.
	 */
	public static int open(String sAddress) {
		MemoryManager.debug("SaneNative", "open begin: " + sAddress);
		// Checked before locking because the duplicate check below calls equals on the name.
		if (sAddress == null) {
        	 throw new NullPointerException("scan open device: deviceName is null");
		}
		int s = -1;
		
		synchronized (libLock) {
			
			if(openDevices == null) openDevices = new SparseArray<String>();
			for (int i = 0; i < openDevices.size(); i++) {
				if (sAddress.equals(openDevices.valueAt(i))) return -2;
			}
			try {
				s = standIn ? SaneStandIn.saneOpen(sAddress) : saneOpen(sAddress);
				if(s >=0 ) openDevices.put(s, sAddress);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			
		}
		return s;
	}
	
	/**
	 * Holds libLock across the whole native scan, so other wrapped calls wait until it returns; it
	 * returns null if the method cannot be linked.
	 */
	public static byte[] scan(int sHandle,  int[] scanParams) {
		MemoryManager.debug("SaneNative", "scan begin");
		 byte[] data = null;
		 synchronized (libLock) {
			 try {
				data = saneScan(sHandle, scanParams);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} 
		 }
		 MemoryManager.debug("SaneNative", "scan end");
		 return data;
	}
	
	public static int[] imageParams() {
		int[] p = null;
		synchronized (libLock) {
			try {
				p = getImageParams();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			
		}
		return p;
	}
	
	
	/**
	 * Takes no lock. Before saneInit succeeds it never touches the library and reports
	 * LS_NOT_LOADED.
	 */
	public static int libStatus() {
		int status = LS_NOT_LOADED;
		
		if(libLoaded)
			status = standIn ? SaneStandIn.getLibStatus() : getLibStatus();
		
		return status;
	}
	
	
	public static int wordSize() {
		// 11 is returned when the native call cannot be linked; controlOption, optionDescription
		// and the extended searches use the same fallback.
		int result = 11;
		
		synchronized (libLock) {
			try {
				result = standIn ? SaneStandIn.SaneWordSize() : SaneWordSize();
			} catch (UnsatisfiedLinkError e) {
			}
		}
		
		return result;
	}
	
	public static int controlOption(int sHandle,  int index, int action, byte[] buf) {
		MemoryManager.debug("SaneNative", "control option begin");
		 int res = 11;
		 synchronized (libLock) {
			 try {
				res = standIn ? SaneStandIn.SaneControlOption(sHandle, index, action, buf) : SaneControlOption(sHandle, index, action, buf);
			} catch (UnsatisfiedLinkError e) {
			}
		 }
		 MemoryManager.debug("SaneNative", "control option end");
		 return res;
	}
	
	public static int optionDescription(int sHandle,  int index, SaneOption desc) {
		MemoryManager.debug("SaneNative", "option Description begin");
		 int res = 11;
		 synchronized (libLock) {
			 try {
				res = standIn ? SaneStandIn.getOptionDescription(sHandle, index, desc) : getOptionDescription(sHandle, index, desc);
			} catch (UnsatisfiedLinkError e) {
			}
		}
		 MemoryManager.debug("SaneNative", "optionDescription end");
		return res;
	}
	
	public static String[] searchDevices() {
		MemoryManager.debug("SaneNative", "searchDevices begin");
		String[] devices = null;
		synchronized (libLock) {
			try {
				devices = getDevices();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		MemoryManager.debug("SaneNative", "searchDevices end");
		return devices;
	}
	
	private static int extSearchDevices() {
		MemoryManager.debug("SaneNative", "extSearchDevices begin ");
		 int res = 11;
		 synchronized (libLock) {
			 try {
				res = standIn ? SaneStandIn.extGetDevices() : extGetDevices();				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} 
		 }
		 MemoryManager.debug("SaneNative", "extSearchDevices end");
		 return res;
	}
	
	
	private static int extSearchDevicesStep() {
		MemoryManager.debug("SaneNative", "extSearchDevicesStep begin ");
		 int res = 11;
		 synchronized (libLock) {
			 try {
				res = extGetDevicesStep();				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} 
		 }
		 MemoryManager.debug("SaneNative", "extSearchDevicesStep end");
		 return res;
	}
	
	/**
	 * Returns 3 without searching while a bitmap scan runs. Otherwise it stores the observer
	 * before the search, so callbacks made during it reach that observer.
	 */
	public static int getDevicesStep(DiscoveryCallback observer) {
		int res = 3;
		if(!discoveryRunning) {
			deviceCallback = observer;
			res = extSearchDevicesStep();
		}
		return res;
	}
	
	public static void resetDiscoveryStep() {
		MemoryManager.debug("SaneNative", "resetDiscoveryStep begin ");
		synchronized (libLock) {
			try {
				resetDiscovery();				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} 
		}
		 MemoryManager.debug("SaneNative", "resetDiscoveryStep end");
	}
	
	/**
	 * Only a call that finds the library unloaded does any work; later calls return at once. A
	 * load failure throws unless the STAND_IN_SETTING system property is true and the library file
	 * does not exist, in which case SaneStandIn is initialised instead. A non-zero initialise
	 * result throws and leaves libLoaded false.
	 */
	public static void saneInit(String rootLocalDir, Context ctx) throws SaneException {
		synchronized (libLock) {
			if(libStatus() == LS_NOT_LOADED) {
				// Kept even when loading then fails.
				AppContext = ctx;				
				try {
					System.load(rootLocalDir+"/"+libJniName); 
				} 
				catch (Throwable e) { 
					// With the library absent, the setting selects the stand-in in its place.
					standIn = Boolean.getBoolean(STAND_IN_SETTING) && !new File(rootLocalDir + "/" + libJniName).exists();
					if (!standIn) {
						e.printStackTrace();
						libLoaded = false;
						throw new SaneException("Bad scan library format");
					}
				}
				if((standIn ? SaneStandIn.saneInitialize(rootLocalDir) : saneInitialize(rootLocalDir)) == 0) {
					libLoaded = true;
					// Buffer limits are applied only after a successful initialise.
					if (standIn) SaneStandIn.setMaxBufferSize(4500000, 500000); else setMaxBufferSize(4500000, 500000);
				} else {
					MemoryManager.debug("SaneNative", "error: SANE library not loaded");
					throw new SaneException("Error while scan library initialization");
				}
				
			}
			
		}
		
		
	}

	/**
	 * Errors from finalising, and a native method that cannot be linked, are logged and swallowed.
	 */
	public static void libCleanup() {
		try {
			saneFinalize();
		} catch(Exception | UnsatisfiedLinkError e) {
			Log.e("SaneNative", "sane cleanup error");
		}
		
	}
	
	public static int getDevices(DiscoveryCallback observer) {
		int res = 3;
		if(!discoveryRunning) {
			deviceCallback = observer;
			res = extSearchDevices();
		}
		return res;
	}
	
	// Called from native code for each discovered device.
	public static int getDevicesCallback(int handle, SANEDevice device) {
		// Hands the stored observer's result back to the native caller; the observer is whichever
		// getDevices or getDevicesStep stored last.
		return deviceCallback.onDevice(handle, device);
	}
	
	private static ScanListener scanHandle = null;
	
	public static void setScanHandle(ScanListener listener) {
		scanHandle = listener;
	}
	
	// Called from native code while scanning.
	private static boolean scanMsg(int status, int val1, int val2) {
		// Without a listener the native side always receives true.
		if(scanHandle != null)
			return scanHandle.onScanMessage(status, val1, val2);
		return true;
	}

	public static int getScanImageWidth() {
		return imageWidth;
	}

	public static int getScanImageHeight() {
		
		return imageHeight;
	}
	
	
	/**
	 * Runs one scan as Start, getParams, then ScanImage. When info is null, a bitmap of
	 * pixels-per-line by lines is allocated for the native code to fill; otherwise no bitmap is
	 * made, and null is returned even on success. Any non-zero result also yields null, and the
	 * last result is kept for getSaneError.
	 */
	public static Bitmap scan(int devNum, String[] info) {
		// Blocks getDevices and getDevicesStep while the scan runs; finally clears the flag even
		// if getParams or bitmap creation throws.
		discoveryRunning = true;
		Bitmap bmp = null;
		try {
			MemoryManager.debug("SaneNative", "scan start");
			int res = standIn ? SaneStandIn.Start(devNum) : Start(devNum);
			if(res == 0) {
			
				int[] scanParams = standIn ? SaneStandIn.getParams(devNum) : getParams(devNum);
			
				// The indices follow the logged layout: 0 format, 1 bytes per line, 2 pixels per
				// line, 3 lines, 4 depth.
				imageWidth = scanParams[2]; 
				imageHeight = scanParams[3];
			
				MemoryManager.debug("SaneNative", "IP_FORMAT = "+scanParams[0]);
				MemoryManager.debug("SaneNative", "IP_BYTES_PER_LINE = "+scanParams[1]);
				MemoryManager.debug("SaneNative", "IP_PIXELS_PER_LINE = "+scanParams[2]);
				MemoryManager.debug("SaneNative", "IP_LINES = "+scanParams[3]);
				MemoryManager.debug("SaneNative", "IP_DEPTH = "+scanParams[4]);

				if(info == null) {
					MemoryManager.debug("SaneNative", "fname == null");
					bmp = Bitmap.createBitmap(scanParams[2], scanParams[3], Bitmap.Config.ARGB_8888);
				} else MemoryManager.debug("SaneNative", "fname != null");
				res = standIn ? SaneStandIn.ScanImage(devNum, bmp, info, scanParams) : ScanImage(devNum, bmp, info, scanParams);
			
				if(res == 0)
					MemoryManager.debug("SaneNative", "scan reading good");
				else {
					MemoryManager.debug("SaneNative", "scan reading bad "+res);
					bmp = null;
				}
			}
		
			saneError = res;
		} finally {
			discoveryRunning = false;
		}
		return bmp;
	}
	
	 public static int getSaneError() {
		 return saneError;
	 }

	public enum SaneErrorDetail {
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,
		ERRDETAIL_BAD_PARAMS,
		ERRDETAIL_MEMORY_ERROR,
	    ERRDETAIL_SANEJNI_ERROR
	}
	
	public static SaneErrorDetail getJNIErrorDetail() {
		SaneErrorDetail errorDetail = SaneErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try {
			 // The native detail code indexes the enum, so 0 is ERRDETAIL_NO_ERROR and 6 is
			 // ERRDETAIL_SANEJNI_ERROR, which is also the fallback when the method cannot be
			 // linked.
			 errorDetail = SaneErrorDetail.values()[standIn ? SaneStandIn.getErrorDetail() : getErrorDetail()];
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		return errorDetail;
		 
	}
    
    public static interface DiscoveryCallback {
    	int onDevice(int deviceCode, SANEDevice device);
    }

    public interface ScanListener {
    	boolean onScanMessage(int status, int currentLine, int linesInArea);
    }
    
	/**
	 * Returns the text between the first from and the next to at or after it, or up to the end
	 * when to is absent. With from null, it takes everything before the first to. It returns null
	 * when from does not occur. Example: getParam("a|TITLE:X|M", "TITLE:", "|") finds TITLE: at 2
	 * and "|" at 9, giving substring(8, 9) = "X".
	 */
	public static String getParam(String where, String from, String to) {
		String result = null;

		int propPos = 0;
		int dataStartPos = 0; 

		if(from!=null) {
			propPos = where.indexOf(from);
			dataStartPos = from.length();
		}
		
		if(propPos >= 0) {
			int propEndPos = where.indexOf(to, propPos); 
			
			if(propEndPos < 0) propEndPos = where.length();

			result = where.substring(propPos + dataStartPos, propEndPos);
		}	
		return result;
	}
	
	/**
	 * Truncates to at most 255 characters, so a 300-character value keeps its first 255.
	 */
	public static String getParam(String value) {
		if (value.length() > 255)
			return new String(value.substring(0,255));
		else
			return new String(value);
	}
	
	public static Printer printerFromPID(String pid) {
        MemoryManager.debug("TAG", "!!! Printer printerFromPID: " + pid);		
		
		Printer printer = new Printer(9);

		printer.title = getParam(pid, "TITLE:", "|");
		printer.model = getParam(pid, "MODEL:", "|");
		
		String address = getParam(pid, null, "|");
		
		printer.addSecondaryTransport(new SaneConnection(pid, address));
		printer.ids.add(pid);
		printer.owner = new Account();
		printer.online = true;
		ScannerDriver driver = new SaneDriver(getParam(pid, "VENDOR:", "|"), getParam(pid, "MODEL:", "|"));
		driver.setTransport(new TransportSANE(getParam(address, "sane://", "|"), address));
		printer.setScanner(driver);
		printer.capabilities = new Hashtable<>(); 
		
		return printer;		
	}

	public static Printer printerFromDevice(SANEDevice device, Set<String> filter) {
		
		MemoryManager.debug("TAG", "!!! printerFromDevice, " + device.name);
		Printer printer = new Printer(9); 

		printer.title = new String(device.vendor+":"+device.name);
		printer.model = device.model;
		
		MemoryManager.debug("DiscoverSANE", "founded " + printer.title);


		String pid = new String("sane://"+device.name+"|TITLE:"+printer.title+"|VENDOR:"+device.vendor+"|MODEL:"+printer.model+"|.scanner");
		if((filter==null || filter.contains(pid))) {
			printer.addSecondaryTransport(new SaneConnection(pid, "sane://"+device.name));
			printer.ids.add(pid);
			printer.owner = new Account();
			printer.online = true;
			ScannerDriver driver = new SaneDriver(device.vendor, device.model);
			driver.setTransport(new TransportSANE(device.name, "sane://"+device.name));
			printer.setScanner(driver);
			printer.capabilities = new Hashtable<>(); 
		} else { 
			printer = null;
		}
		
		return printer;
	}
	 
}
