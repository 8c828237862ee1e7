package com.torrofen.printservice.log;

import android.content.Context;
import android.util.Log;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.LinkedList;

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

	// The printers store: printers.xml holds the current printer and the recent ones.

	private static File printersFile;
	private static Printer2 currentPrinter;
	private static LinkedList<Printer2> recentPrinters = new LinkedList<Printer2>();

	/**
	 * Reads the store from printers.xml: a "printers" root with a "current" and a "recent"
	 * element, each holding "printer" elements. Later saves go to the same file; a missing file
	 * leaves the store empty.
	 */
	public static synchronized void loadPrinters(File file) {
		printersFile = file;
		currentPrinter = null;
		recentPrinters = new LinkedList<Printer2>();
		if (!file.exists()) {
			return;
		}
		try {
			Element root = XmlUtils.parse(file).getDocumentElement();
			LinkedList<Printer2> current = readPrinters(XmlUtils.getChild(root, "current"));
			currentPrinter = current.isEmpty() ? null : current.getFirst();
			recentPrinters = readPrinters(XmlUtils.getChild(root, "recent"));
		} catch (Exception e) {
			e.printStackTrace();
			// Keep the unreadable file aside so that the next save does not replace it.
			file.renameTo(new File(file.getPath() + ".bad"));
		}
	}

	private static LinkedList<Printer2> readPrinters(Element parent) {
		LinkedList<Printer2> result = new LinkedList<Printer2>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("printer")) {
					try {
						result.add(new Printer((Element) node));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	public static synchronized LinkedList<Printer2> loadRecentPrinters() {
		return new LinkedList<Printer2>(recentPrinters);
	}

	public static synchronized Printer2 loadCurrentPrinter() {
		return currentPrinter;
	}

	public static synchronized void saveCurrentPrinter(Printer2 printer) {
		currentPrinter = printer;
		writePrinters();
	}

	public static synchronized void saveRecentPrinters(LinkedList<Printer2> printers) {
		recentPrinters = new LinkedList<Printer2>(printers);
		writePrinters();
	}

	/**
	 * Saves a stored printer whose settings changed.
	 */
	public static synchronized void savePrinter(Printer2 printer) {
		writePrinters();
	}

	private static void writePrinters() {
		try {
			if (printersFile == null) {
				String base = storagePath != null ? storagePath : context.getFilesDir().getPath();
				printersFile = new File(base + "/PrintHand/printers.xml");
			}
			printersFile.getParentFile().mkdirs();
			Document document = XmlUtils.newDocument();
			Element root = document.createElement("printers");
			document.appendChild(root);
			Element current = XmlUtils.addElement(root, "current");
			if (currentPrinter != null) {
				((Printer) currentPrinter).saveToXml(current);
			}
			Element recent = XmlUtils.addElement(root, "recent");
			for (Printer2 printer : recentPrinters) {
				((Printer) printer).saveToXml(recent);
			}
			XmlUtils.write(document, printersFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static File getTempDirectory() {
		return context.getCacheDir();
	}

}
