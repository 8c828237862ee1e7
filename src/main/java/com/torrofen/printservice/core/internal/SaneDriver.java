/*
 * Reads the bundled printservice/sanelibs.xml asset to describe SANE scanner libraries and to map
 * model strings to the backends that handle them. The static loaders open the asset, and
 * parseLibrary is called repeatedly on the same parser, each call returning the next lib element
 * as a SaneDriver until it returns null. loadDiscoverMap walks the same asset for discover
 * elements, which resolve only against the library list passed in. removeFromDllConf looks up a
 * library by label and strips each of its backend names from the dll.conf under its library
 * directory. As a driver it offers one entry with no name and creates no printer drivers.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.util.Xml;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SaneDriver extends InternalDriver {
	
	/**
	 * Display name from the lib element's name attribute; loadLibraries filters by it and
	 * parseDiscover matches a discover element's lib attribute against it.
	 */
	private String label = "";
	/**
	 * Value of the size element, 0 when the element is missing or its text is not an integer.
	 */
	private int size = 0;
	/**
	 * parseLibrary always overwrites this, setting it true only when the basic attribute is
	 * exactly "true".
	 */
	private boolean basic = true;
	/**
	 * Backends from the libexe elements, in document order; parseDiscover and removeFromDllConf
	 * reach them through deviceIterator.
	 */
	private List<SaneBackend> devices = new ArrayList<SaneBackend>();

	public SaneDriver(Context context, String id, String library) {
		super(context, id, "SANE scan driver", "0.6", library);
	}

	public String getLabel() {
		return label;
	}

	public boolean isBasic() {
		return basic;
	}

	/**
	 * Must be called on a START_TAG; consumes events up to that element's matching END_TAG by
	 * counting nesting, leaving the parser on it. For <a><b/></a> depth goes 1, 2, 1, 0 and stops
	 * at </a>.
	 */
	private static void skipElement(XmlPullParser xpp) throws IOException, XmlPullParserException {
	    if (xpp.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
	    int depth = 1;
	    while (depth != 0) {
	        switch (xpp.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * Advances the shared parser to the next lib element, entering body and skipping every other
	 * element, and returns that lib as a driver; returns null at END_DOCUMENT. The parser is left
	 * on </lib>, so the next call's final else branch steps past it.
	 */
	private static SaneDriver parseLibrary(XmlPullParser xpp, Context context) throws IOException, XmlPullParserException {
		SaneDriver result = null;
		boolean searching = true;
		while (searching) {
		    if (xpp.getEventType() == XmlPullParser.START_TAG) {
		        String tag = xpp.getName();
		        if (tag.equals("lib")) {
					String libLabel = "";
					String library = "";
					boolean basic = false;
					int size = 0;
					String libId = null;
					// Unlike the two branches above, id is tested on its own; an attribute with
					// none of these three names is ignored.
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						if (xpp.getAttributeName(i).equals("basic"))
							basic = xpp.getAttributeValue(i).equals("true");
						else if(xpp.getAttributeName(i).equals("name"))
							libLabel = xpp.getAttributeValue(i);
						if (xpp.getAttributeName(i).equals("id"))
							libId = xpp.getAttributeValue(i);
					}
					boolean keepSearching = true;
					boolean inLibrary = true;
					ArrayList<SaneBackend> backends = new ArrayList<SaneBackend>();
					// Reads children until </lib>; nested elements other than resource, libexe and
					// size pass through this switch without effect.
					while (inLibrary) {
						switch(xpp.next()) {
							case XmlPullParser.START_TAG:
								if (xpp.getName().equals("resource")) {
									// Only text directly after the start tag counts; an empty
									// element leaves the previous value.
									if (xpp.next() == XmlPullParser.TEXT)
										library = xpp.getText();
								} else if (xpp.getName().equals("libexe")) {
									String idTemplate = null;
									for (int i = 0; i < xpp.getAttributeCount(); i++) {
										if (xpp.getAttributeName(i).equals("id_template")) {
											idTemplate = xpp.getAttributeValue(i);
											break;
										}
									}
									// A libexe with no text adds no backend, even if it has an
									// id_template.
									if (xpp.next() == XmlPullParser.TEXT) {
										String backendName = xpp.getText();
										backends.add(new SaneBackend(backendName, idTemplate));
									}
								} else if (xpp.getName().equals("size")) {
									if (xpp.next() == XmlPullParser.TEXT) {
										try {
											size = Integer.parseInt(xpp.getText());
										} catch (NumberFormatException e) {
											size = 0;
										}
									}
								}
								break;
							case XmlPullParser.END_TAG:
								if(xpp.getName().equals("lib")) {
									inLibrary = false;
									keepSearching = false;
								}
								break;
							default:
								break;
						}
					}
					// Without an id attribute the resource text serves as the driver id, or the
					// empty string if there was no resource either.
					if (libId == null)
						libId = library;
					result = new SaneDriver(context, libId, library);
					result.label = libLabel;
					result.basic = basic;
					result.devices = backends;
					result.size = size;
		            // For one fixed campaign id and library label the parsed library is discarded
		            // and null is returned.
		            if ("blackberry".equals(PrinterManager.getCampaignId()) && "Canon MP Series".equals(result.getLabel())) {
		            	result = null;
		            }
		            // keepSearching is false here, so one lib is returned per call.
		            searching = keepSearching;
		        } else if (!tag.equals("body")) {
		            skipElement(xpp);
		        } else {
		            // body is entered rather than skipped, so lib elements inside it are reached.
		            xpp.next();
		        }
		    } else if(xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
		        searching = false;
		    } else {
		        xpp.next();
		    }
		}
		return result;
	}
	
	public Iterator<SaneBackend> deviceIterator() {
		return devices.iterator();
	}
	
	public static class SaneBackend {
		private String name;
		private String idTemplate;
		private Set<String> blacklist;

		/**
		 * Exact, case-sensitive match against models added from model_blacklist elements.
		 */
		public boolean isBlacklisted(String model) {
			return blacklist.contains(model);
		}
		
		public void addBlacklist(String model) {
			blacklist.add(model);
		}
		
		public String getName() {
			return name;
		}
		
		public SaneBackend(String name, String idTemplate) {
			this.name = name;
			this.idTemplate = idTemplate;
			this.blacklist = new HashSet<String>();
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public String formatId(String model) {
			if (idTemplate != null) {
				String[] tuple = model.split("\\.");
				if (tuple.length == 4) {
					return String.format(idTemplate, tuple[0], tuple[1], tuple[2], tuple[3]);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Expects the parser on a discover START_TAG and consumes through its END_TAG. The lib and
	 * backend attributes pick one backend from the given libraries; the text of a model_series is
	 * the key, and model_blacklist texts are added to that backend's blacklist. The map holds at
	 * most one entry; it is empty if no backend or model was found, and after a parse error, which
	 * is printed, nothing gathered is stored.
	 */
	private static Map<String, SaneBackend> parseDiscover(XmlPullParser xpp, List<SaneDriver> libraries) {
		Map<String, SaneBackend> result = null;
		try {
			String libLabel = null;
			String backendLabel = null;
			String model = null;
			SaneBackend backend = null;
			ArrayList<String> blacklist;
			result = new HashMap<String, SaneBackend>();
			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				if (xpp.getAttributeName(i).equals("lib"))
					libLabel = xpp.getAttributeValue(i);
				else if(xpp.getAttributeName(i).equals("backend"))
					backendLabel = xpp.getAttributeValue(i);
			}
			boolean modelFound = false;
			blacklist = new ArrayList<String>();
			int depth = 0;
			// depth counts open children, so the loop ends only on the END_TAG seen at depth 0,
			// the closing discover tag.
			while(xpp.next() != XmlPullParser.END_TAG || depth != 0) {
		        if (xpp.getEventType() == XmlPullParser.START_TAG) {
		            String tag = xpp.getName();
		            depth++;
		            if (tag.equals("model_series")) {
		                modelFound = true;
		                // Only the first library with a matching label and backend is used; a
		                // later model_series replaces model.
		                for (SaneDriver library : libraries)
		                	if(library.getLabel().equals(libLabel)) {
		                		Iterator<SaneBackend> it = library.deviceIterator();
		                		while(modelFound && it.hasNext()) {
		                			SaneBackend candidate = it.next();
		                			if(candidate.name.equals(backendLabel)) {
		                				if (xpp.next() == XmlPullParser.TEXT) {
		                                    model = xpp.getText();
		                                    modelFound = false;
		                                    backend = candidate;
		                				} else if (xpp.getEventType() == XmlPullParser.END_TAG) {
		                					depth--;
		                					modelFound = false;
		                				}
		                			}
		                		}
		                		if(!modelFound)
		                			break;
		                	}
		            } else if(tag.equals("model_blacklist")) {
		                if (xpp.next() == XmlPullParser.TEXT)
		                	blacklist.add(xpp.getText());
		            }
		        } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
		            depth--;
		        }
			}
            // The blacklist is added to the backend object held in the library's device list, so
            // the change is visible through that library too.
            if (backend != null && model != null) {
            	for(String code : blacklist)
        			backend.addBlacklist(code);
            	result.put(model, backend);
            }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Collects the model-to-backend entries of every discover element in the asset; when two
	 * discover elements give the same model, the later one wins. lib elements and other non-body
	 * elements are skipped whole. Returns null on a parse error; the reader is closed either way.
	 */
	public static Map<String, SaneBackend> loadDiscoverMap(Context context, List<SaneDriver> libraries) throws IOException {
		InputStreamReader reader = null;
		try {
			Map<String, SaneBackend> result = new HashMap<String, SaneBackend>();
			reader = new InputStreamReader(context.getAssets().open("printservice/sanelibs.xml"));
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(reader);
			while(xpp.next() != XmlPullParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if(tag.equals("discover")) {
						Map<String, SaneBackend> newSet = parseDiscover(xpp, libraries);
						for(Map.Entry<String, SaneBackend> entry : newSet.entrySet()) {
							result.put(entry.getKey(), entry.getValue());
						}
					} else if(!tag.equals("body")) {
						skipElement(xpp);
					}
				}
			}
			return result;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(reader != null)
				reader.close();
		}
	}
	
	public static List<SaneDriver> loadAllLibraries(Context context) throws IOException {
		return loadLibraries(context, null, false);
	}

	/**
	 * Each parseLibrary call resumes where the previous one stopped, so the loop reads every lib
	 * in document order until a null arrives.
	 */
	public static List<SaneDriver> loadLibraries(Context context, String lib, boolean basic) throws IOException {
		List<SaneDriver> result = new ArrayList<SaneDriver>();
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(context.getAssets().open("printservice/sanelibs.xml"));
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(reader);
			while (true) {
				SaneDriver library = parseLibrary(xpp, context);
				if (library != null) {
					// A library is kept if its label equals lib or, when basic is set, if it is
					// basic; with lib null and basic false every library is kept. For example
					// (null, true) returns only basic libraries.
					if (((lib != null && lib.equals(library.getLabel())) || (basic && library.isBasic())))
						result.add(library);
					else if(lib == null && !basic)
						result.add(library);
				}
				if (library == null)
					break;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if(reader != null)
				reader.close();
		}
		return result;
	}
	
	/**
	 * First basic library in document order, or null if none.
	 */
	public static SaneDriver loadBasicLibrary(Context context) throws IOException {
		List<SaneDriver> libs = loadLibraries(context, null, true);
		return ((libs == null || libs.size() == 0)?null:libs.get(0));
	}
	
	/**
	 * First library whose label equals the given string, or null for a null label or no match.
	 */
	public static SaneDriver findLibrary(Context context, String library) throws IOException {
		if(library != null) {
			List<SaneDriver> libs = loadLibraries(context, library, false);
			return ((libs == null || libs.size() == 0)?null:libs.get(0));
		} else {
			return null;
		}
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		return listDrivers();
	}

	@Override
	public List<DriverEntry> listDrivers() {
		List<DriverEntry> entries = new ArrayList<DriverEntry>();
		// One entry carrying this driver's id and an empty name.
		entries.add(new DriverEntry(driverId, "", false, this));
		return entries;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		return null;
	}

	@Override
	public PrinterDriver createDriverByName(String id, String model, TransportBase transport) {
		return null;
	}
	
	/**
	 * Key and version joined by a bar.
	 */
	public String identityKey() {
		return getKey() + "|" + getVersion();
	}
	
	public String getLibraryDir() {
		// Fixed lib_sane folder under the app's private files directory; removeFromDllConf builds
		// the dll.conf path from it.
		return context.getFilesDir().getAbsolutePath() + "/lib_sane";
	}
	
	public int getSize() {
		return size;
	}
	
    /**
     * Rewrites the file without lines whose trimmed text equals deletedLine, going through a .tmp
     * sibling that replaces the original. deletedLine itself is not trimmed, so a line "  abc " is
     * dropped for "abc" but "#abc" stays.
     */
    private static void removeLine(String filePath, String deletedLine) {
        try {
			File inFile = new File(filePath);
			if (!inFile.isFile()) {
				System.out.println("Parameter is not an existing file");
				return;
			} 
			//Construct the new file that will later be renamed to the original filename. 
			File tempFile = new File(inFile.getAbsolutePath() + ".tmp");
			
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
			
			String line = null;
			
			//Read from the original file and write to the new unless content matches data to be removed.
			while ((line = br.readLine()) != null) {
				
				if (!line.trim().equals(deletedLine)) {
					
					pw.println(line);
					pw.flush();
				}
			}
			pw.close();
			br.close();
			
			//Delete the original file
			if (!inFile.delete()) {
				System.out.println("Could not delete file");
				return;
			}
			
			//Rename the new file to the filename the original file had.
			if (!tempFile.renameTo(inFile))
				System.out.println("Could not rename file");
				
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Looks up the library by label and removes each backend name from its dll.conf, rewriting the
     * file once per backend; an unknown label does nothing.
     */
    public static void removeFromDllConf(Context context, String library) {
		try {
			SaneDriver driver = findLibrary(context, library);
			if (driver == null)
				return;
			Iterator<SaneBackend> it = driver.deviceIterator();
			String dllPath = driver.getLibraryDir() + "/sane/etc/sane.d/dll.conf";
			while(it.hasNext())
				SaneDriver.removeLine(dllPath, it.next().getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
