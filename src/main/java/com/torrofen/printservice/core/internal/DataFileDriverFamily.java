/*
 * Finds printer drivers listed in a bundled text data file and builds driver objects for them. The
 * constructor reads the header line into the vendor, family, group and driverId fields.
 * detectDrivers scans each data line's ';'-separated synonyms and compares them with the printer
 * names that prepare sets up. listDrivers returns every plain synonym with an id in the same
 * format. The create methods pick the driver class from substrings of that id. Each of the three
 * scanning methods reopens "printservice/<resourceName>.dat" from the assets, so they share no
 * reader state.
 */
package com.torrofen.printservice.core.internal;

import com.torrofen.printservice.core.Printer;
import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printservice.core.DriverEntry;
import com.torrofen.printservice.core.driver.DriverIJS;
import com.torrofen.printservice.core.driver.IjsRasterDriver;
import com.torrofen.printservice.core.driver.PrinterAssetDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Discovers printer drivers defined in a simple database text file.
 * Entries are line delimited and uses '|' to separate fields.
 *
 */
public abstract class DataFileDriverFamily extends InternalDriver {

	/**
	 * File name (without path and extension) of driver database text file.  
	 */
	protected String resourceName;

	/**
	 * Reads only the header line, shaped "vendor|group|driverId". For a header "acme_ink|Group|42"
	 * the fields become vendor "acme_ink", family "ink" (the text after the first '_'), group
	 * "Group" and driverId "42". With no '_', the family is the whole first field. Only
	 * IOException is caught; the fields then keep the values from the super call.
	 */
	public DataFileDriverFamily(Context context, String resourceName) {
		super(context, "", "", "", "");
		this.resourceName = resourceName;
		try {
			AssetManager assetManager = context.getAssets();
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + resourceName + ".dat")), 8192);
			String header = reader.readLine();
			vendor = header.substring(0, header.indexOf("|"));
			family = header.substring(header.indexOf("_") + 1, header.indexOf("|"));
			group = header.substring(header.indexOf("|") + 1, header.lastIndexOf("|"));
			driverId = header.substring(header.lastIndexOf("|") + 1, header.length());
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<DriverEntry> detectDrivers(Printer printer) {
		
		AssetManager assetManager = context.getAssets();
		
		prepare(printer);
		
		// Scratch buffer for one lowercased synonym, so a single synonym may be at most 1024
		// characters.
		char[] matchCharArray = new char[1024];
		int lineNumber, end;

		List<DriverEntry> result = new ArrayList<DriverEntry>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + resourceName + ".dat")), 8192);
			reader.readLine(); // Skip header.
			reader.readLine(); // Skip column name.
			String line = reader.readLine();
			
			// lineNumber is the 1-based file line number, so the first data line is 3. It becomes
			// the last id field, e.g. "drv_x|Group|name|3", and listDrivers counts the same way
			// so both produce matching ids.
			lineNumber = 2;
			// Set once the printer's model or alternate model equals the first synonym of a line.
			// Later lines are still read so that lineNumber stays in step, but they are not
			// matched.
			boolean matchDone = false;
			int nameFound = NO_MATCH;
			// Scanning stops at end of file or at the first empty line.
			while (line != null && line.length() > 0) {
				lineNumber++;
				if (!matchDone) {
					// The first field holds the synonyms separated by ';'. The two Canon checks
					// below each append one extra synonym to the list.
					String match = line.substring(0, line.indexOf("|"));
					if (match.startsWith("Canon") && match.endsWith("MP600")) {
						match += ";Canon PIXMA MP600R";
					}
					if (match.startsWith("Canon") && match.endsWith("iP5200")) {
						match += ";Canon PIXMA iP5200R";
					}

					end = -1;
					// Words of the previous synonym, substituted for '*' placeholders.
					String[] words = null;

					// iterate through synonyms in model field
					while (true) {
						// Walks the synonyms by position. end is recomputed below whenever match
						// grows, so the loop also reaches synonyms appended during the walk.
						int start = end + 1;
						end = match.indexOf(";", start);
						String matchName;
						if (end < 0) {
							matchName = match.substring(start);
						} else {
							matchName = match.substring(start, end);
						}
						matchName = matchName.toLowerCase();
						int matchLength = matchName.length();
						matchName.getChars(0, matchLength, matchCharArray, 0);
						
						// Each '*' takes the word at the same position in the previous synonym on
						// this line. For example, after "canon pixma mp600", the synonym "**mp610"
						// becomes "canon pixma mp610". words is null for the first synonym, so
						// that one must not contain '*'.
						int oldStart = 0;
						StringBuffer newName = new StringBuffer(1024);
						{
							int index = 0, i = 0;
							for (; i < matchLength; i++) {
								if (matchCharArray[i] == '*') {
									if (i - oldStart > 0) {
										newName.append(' ').append(matchCharArray, oldStart, i - oldStart);
										index++;
									}
									newName.append(' ').append(words[index]);
									index++;
									oldStart = i + 1;
								} else if (matchCharArray[i] == ' ') {
									newName.append(' ').append(matchCharArray, oldStart, i - oldStart);
									index++;
									oldStart = i + 1;
								}
							}
							
							if (i - oldStart > 0) {
								newName.append(' ').append(matchCharArray, oldStart, i - oldStart);
							}
						}
						
						String synonym = newName.toString().trim();
						words = synonym.split(" ");
						
						// Matches on model or alternateModel always add an entry, and a model
						// match goes to the front of the list. Title or combined matches count
						// only while nothing reached GOOD_MATCH. A name match counts only while
						// nothing matched at all. The id is
						// "resourceName|group|synonym|lineNumber", and the third argument is true
						// only when the result is DEFAULT_MATCH.
						if (synonym.equalsIgnoreCase(model) || synonym.equalsIgnoreCase(alternateModel)) {
							nameFound = GOOD_MATCH;
							DriverEntry driverEntry = new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), synonym, nameFound == DEFAULT_MATCH, this);
							if (synonym.equalsIgnoreCase(model)) {
								result.add(0, driverEntry);
							} else {
								result.add(driverEntry);
							}
							if (start == 0) {
								matchDone = true;
								break;
							}
						} else if (nameFound < GOOD_MATCH && (synonym.equalsIgnoreCase(title) || synonym.equalsIgnoreCase(combined))) {
							nameFound = GOOD_MATCH;
							result.add(new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), synonym, nameFound == DEFAULT_MATCH, this));
						} else if (nameFound == NO_MATCH && synonym.equalsIgnoreCase(name)) {
							nameFound = (preferred ? BEST_MATCH : DEFAULT_MATCH);
							result.add(new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), synonym, nameFound == DEFAULT_MATCH, this));
						}
						
						// Expands Canon synonyms. "canon pixma mp600" appends ";canon inkjet
						// mp600;canon mp600". A "canon pixus" synonym appends the pixma form,
						// which is then expanded in turn.
						if (synonym.startsWith("canon pixma ")) {
							match += ";canon inkjet " + synonym.substring("canon pixma ".length()) + ";canon " + synonym.substring("canon pixma ".length());
							end = match.indexOf(";", start);
						} else if (synonym.startsWith("canon pixus ")) {
							match += ";canon pixma " + synonym.substring("canon pixus ".length());
							end = match.indexOf(";", start);
						}
						if (end == -1) break;
					}
				}
				line = reader.readLine();
			}	

			reader.close();

			// Any non-default entry makes the result a good match.
			if (nameFound != GOOD_MATCH) {
				// After this loop, nameFound is used only to decide whether the Epson L fallback
				// below runs.
				for (DriverEntry driverEntry : result) {
					nameFound = !driverEntry.isReady() ? GOOD_MATCH : nameFound;
				}
			}
			
			// Without any match, Epson L models fall back to the ESC/P-R driver.
			if (nameFound == NO_MATCH && "drv_escpr".equals(resourceName) && (
					     model.startsWith("epson l") || 
					     title != null && title.startsWith("epson l") || 
					     combined != null && combined.startsWith("epson l"))) {
				// The name is taken from model first, then title, then combined. This id has no
				// group or line number, but it still contains "drv_escpr", so createDriver builds
				// a PrinterAssetDriver for it.
				String printerName = combined;
				if (title != null && title.startsWith("epson l")) {
					printerName = title;
				}
				if (model.startsWith("epson l")) {
					printerName = model;
				}
				result.add(new DriverEntry(resourceName + "|" + printerName, printerName, true, this));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Lists every synonym that does not start with '*', numbering lines the same way as
	 * detectDrivers.
	 */
	@Override
	public List<DriverEntry> listDrivers() {
		// Unlike detection, this pass does no '*' substitution and adds no Canon expansion, so it
		// lists the synonyms as written.
		AssetManager assetManager = context.getAssets();
		List<DriverEntry> result = new ArrayList<DriverEntry>();
		int lineNumber;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + resourceName + ".dat")), 8192);
			reader.readLine(); // Skip header.
			reader.readLine(); // Skip column name.
			String line = reader.readLine();
			lineNumber = 2;
			while (line != null && line.length() > 0) {
				lineNumber++;
				String synonyms = line.substring(0, line.indexOf("|"));
				int end = -1;
				while (true) {
					int start = end + 1;
					end = synonyms.indexOf(";", start);
					String synonym;
					if (end < 0) {
						synonym = synonyms.substring(start);
					} else {
						synonym = synonyms.substring(start, end);
					}
					if (!synonym.startsWith("*")) {
						result.add(new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), synonym, false, this));
						// The Kyocera model entries reuse the id of the generic PCL synonym, so
						// each of them builds the same driver under its own display name.
						if ("Generic PCL 5e/PCL XL".equals(synonym)) {
							for (int i = 0; i < kyoceraPcl5eModels.length; i++) {
								result.add(new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), "Kyocera " + kyoceraPcl5eModels[i], true, this));
							}
						} else if ("Generic PCL 5c/PCL XL".equals(synonym)) {
							for (int i = 0; i < kyoceraPcl5cModels.length; i++) {
								result.add(new DriverEntry(resourceName + "|" + group + "|" + synonym + "|" + Integer.toString(lineNumber), "Kyocera " + kyoceraPcl5cModels[i], true, this));
							}
						}
					}
					if (end == -1) break;
				}
				line = reader.readLine();
			}	
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public PrinterDriver createDriver(DriverEntry driverEntry, TransportBase transport) {
		// The driver class is chosen from the resource name inside the id: drv_escpr gives
		// PrinterAssetDriver, drv_splix gives IjsRasterDriver, and any other name gives DriverIJS.
		if (driverEntry.getId().contains("drv_escpr")) {
			return new PrinterAssetDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
		} else if (driverEntry.getId().contains("drv_splix")) {
			return new IjsRasterDriver(driverEntry.getId(), driverEntry.getName(), transport, context);
		}
        return new DriverIJS(driverEntry.getId(), driverEntry.getName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String id, String name, TransportBase transport) {
		// Returns null when the id does not contain this family's resource name.
		if (id.contains(resourceName)) {
			if (id.contains("drv_escpr")) {
				return new PrinterAssetDriver(id, name, transport, context);
			} else if (id.contains("drv_splix")) {
				return new IjsRasterDriver(id, name, transport, context);
			}
	        return new DriverIJS(id, name, transport, context);
		}
		return null;
	}
}
