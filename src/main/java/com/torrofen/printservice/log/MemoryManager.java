package com.torrofen.printservice.log;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Engine-wide helpers: logging, hosts of URIs and the engine's directories.
 */
public class MemoryManager {

	public static Context context;
	/** Storage path found by FileUtils2.getStoragePath, kept for later calls. */
	public static String storagePath;

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	/**
	 * The host of a URI such as "lpd://host:515/queue" or "ipp://[::1]:631/", or null when it has
	 * no "://".
	 */
	public static String extractHost(String uri) {
		if (uri == null) {
			return null;
		}
		int start = uri.indexOf("://");
		if (start < 0) {
			return null;
		}
		String rest = uri.substring(start + 3);
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			rest = rest.substring(0, slash);
		}
		if (rest.startsWith("[")) {
			int end = rest.indexOf(']');
			return end > 0 ? rest.substring(1, end) : rest.substring(1);
		}
		int colon = rest.indexOf(':');
		return colon >= 0 ? rest.substring(0, colon) : rest;
	}

	/**
	 * The key under which two connections reach the same device: the host, or else the whole URI.
	 */
	public static String uriKey(String uri) {
		String host = extractHost(uri);
		return (host != null ? host : String.valueOf(uri)).toLowerCase();
	}

	/** Frees what memory can be freed before a large bitmap or buffer is allocated. */
	public static void collectGarbage() {
		System.gc();
	}

	public static File getDirectory(String name) {
		return makeDir(context.getFilesDir(), name);
	}

	public static File getInternalDir(String name) {
		return makeDir(context.getFilesDir(), name);
	}

	public static File getExternalDir(String name) {
		return makeDir(context.getExternalFilesDir(null), name);
	}

	private static File makeDir(File base, String name) {
		if (base == null) {
			return null;
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.isDirectory() ? dir : null;
	}

}
