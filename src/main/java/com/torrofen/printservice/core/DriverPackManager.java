/*
 * Finds, installs and builds printer drivers from a fixed set of driver packs, choosing the packs
 * by connection type. listPacks supplies the packs in a fixed order to listDrivers, findDriver and
 * buildDriverTree. ensureInstalled decides from stored versions and files whether a pack's native
 * files are present. If they are not, downloadPack fetches a zip, first from bundled assets and
 * then from the pack mirrors, and extractPack unpacks it into internal and external directories.
 * The SharedPreferences passed in are shared state: extractPack records each installed pack's
 * version there, and ensureInstalled reads it back.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.core.connection.BusinessConnection;
import com.torrofen.printservice.core.connection.CloudConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.PtpConnection;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.internal.AbleSystemsProvider;
import com.torrofen.printservice.core.internal.BrotherHbpDriver;
import com.torrofen.printservice.core.internal.BrotherPjMwDriver;
import com.torrofen.printservice.core.internal.BusinessDriver;
import com.torrofen.printservice.core.internal.CanonCaptDriver;
import com.torrofen.printservice.core.internal.CanonIvecDriver;
import com.torrofen.printservice.core.internal.CloudDriver;
import com.torrofen.printservice.core.internal.DatamaxPrinterFamily;
import com.torrofen.printservice.core.internal.EscPosPrinterFamily;
import com.torrofen.printservice.core.internal.EscprDriverFamily;
import com.torrofen.printservice.core.internal.FujitsuPrinterFamily;
import com.torrofen.printservice.core.internal.GutenprintDriverFamily;
import com.torrofen.printservice.core.internal.GwpPrinterFamily;
import com.torrofen.printservice.core.internal.HplipDriverFamily;
import com.torrofen.printservice.core.internal.InternalDriver;
import com.torrofen.printservice.core.internal.InternalOplDriver;
import com.torrofen.printservice.core.internal.InternalPrintHandDriver;
import com.torrofen.printservice.core.internal.InternalPrintStikDriver;
import com.torrofen.printservice.core.internal.InternalPrtDriver;
import com.torrofen.printservice.core.internal.InternalRegoDriver;
import com.torrofen.printservice.core.internal.N5PrinterFamily;
import com.torrofen.printservice.core.internal.OkiMlPrinterFamily;
import com.torrofen.printservice.core.internal.SaneDriver;
import com.torrofen.printservice.core.internal.SplixDriver;
import com.torrofen.printservice.core.internal.SprtDriver;
import com.torrofen.printservice.core.internal.StarMicronicsProvider;
import com.torrofen.printservice.core.internal.TscProvider;
import com.torrofen.printservice.core.internal.UrfProvider;
import com.torrofen.printservice.core.internal.WoosimProvider;
import com.torrofen.printservice.core.internal.ZebraProvider;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.security.FileUtils2;
import com.torrofen.printservice.security.Request;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.TreeNode;
import com.torrofen.printservice.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public class DriverPackManager {

	/**
	 * downloadPack tries these in this order, appending the pack zip name to each.
	 */
	private static final String[] LIB_PACK_URLS = new String[] {
		"https://libpacks-primary.example/android/libpacks/",
		"https://libpacks-mirror.example/android/libpacks/"
		};
	

	/**
	 * The pack mirrors, or the one server that the system property "printservice.libpacks" names
	 * (e.g. "http://127.0.0.1:8765/libpacks/").
	 */
	private static String[] libPackUrls() {
		// The property is read on every call, so each download attempt sees its current value.
		String server = System.getProperty("printservice.libpacks");
		return server != null ? new String[] { server } : LIB_PACK_URLS;
	}

	/**
	 * Each pack object is created once per manager and reused by every listing, lookup and
	 * install.
	 */
	private BrotherPjMwDriver brotherPjMwPack;
	private BrotherHbpDriver brotherHbpPack;
	private CanonIvecDriver canonIvecPack;
	private UrfProvider urfPack;
	private InternalOplDriver oplPack;
	private EscprDriverFamily escprPack;
	private GutenprintDriverFamily gutenprintPack;
	private HplipDriverFamily hplipPack;
	private CloudDriver cloudPack;
	private InternalPrintHandDriver printHandPack;
	private InternalPrintStikDriver printStikPack;
	private InternalPrtDriver prtPack;
	private SprtDriver sprtPack;
	private AbleSystemsProvider ableSystemsPack;
	private OkiMlPrinterFamily okiMlPack;
	private ZebraProvider zebraPack;
	private DatamaxPrinterFamily datamaxPack;
	private GwpPrinterFamily gwpPack;
	private BusinessDriver businessPack;
	private TscProvider tscPack;
	private EscPosPrinterFamily escPosPack;
	private SplixDriver splixPack;
	private N5PrinterFamily n5Pack;
	private WoosimProvider woosimPack;
	private FujitsuPrinterFamily fujitsuPack;
	private CanonCaptDriver canonCaptPack;
	private StarMicronicsProvider starMicronicsPack;
	private InternalRegoDriver regoPack;
	/**
	 * Maps each installed pack name to its installed version, as written by extractPack.
	 */
	private SharedPreferences preferences;
	private Context appContext;


	/**
	 * Every pack gets the same application context; nothing is installed or downloaded here.
	 */
	public DriverPackManager(Context appContext, SharedPreferences preferences) {

		brotherPjMwPack = new BrotherPjMwDriver(appContext);
		brotherHbpPack = new BrotherHbpDriver(appContext);
		canonIvecPack = new CanonIvecDriver(appContext);
		urfPack = new UrfProvider(appContext);
		oplPack = new InternalOplDriver(appContext);
		escprPack = new EscprDriverFamily(appContext);
		gutenprintPack = new GutenprintDriverFamily(appContext);	
		hplipPack = new HplipDriverFamily(appContext);	
		cloudPack = new CloudDriver(appContext);	
		printHandPack = new InternalPrintHandDriver(appContext);	
		printStikPack = new InternalPrintStikDriver(appContext);	
		prtPack = new InternalPrtDriver(appContext);	
		sprtPack = new SprtDriver(appContext);	
		ableSystemsPack = new AbleSystemsProvider(appContext);	
		okiMlPack = new OkiMlPrinterFamily(appContext);	
		zebraPack = new ZebraProvider(appContext);	
		datamaxPack = new DatamaxPrinterFamily(appContext);	
		gwpPack = new GwpPrinterFamily(appContext);	
		businessPack = new BusinessDriver(appContext);	
		tscPack = new TscProvider(appContext);
		escPosPack = new EscPosPrinterFamily(appContext);
		splixPack = new SplixDriver(appContext);
		n5Pack = new N5PrinterFamily(appContext);
		woosimPack = new WoosimProvider(appContext);
		fujitsuPack = new FujitsuPrinterFamily(appContext);
		canonCaptPack = new CanonCaptDriver(appContext);
		starMicronicsPack = new StarMicronicsProvider(appContext);
		regoPack = new InternalRegoDriver(appContext);
		
		this.appContext = appContext;
		this.preferences = preferences;
	}

	/**
	 * Cloud, PTP and business connections each get their single dedicated pack. Any other
	 * connection gets the local packs in a fixed order, which decides precedence in findDriver and
	 * the order of equally ready entries in listDrivers.
	 */
	private List<InternalDriver> listPacks(Connection connection) {
		LinkedList<InternalDriver> list = new LinkedList<InternalDriver>();
		
		if (connection instanceof CloudConnection) {
			list.add(cloudPack);
		} else if (connection instanceof PtpConnection) {
			list.add(printHandPack);
		} else if (connection instanceof BusinessConnection) {
			list.add(businessPack);
		} else {

			list.add(brotherPjMwPack);
			list.add(printStikPack);
			list.add(sprtPack);
			list.add(prtPack);
			list.add(ableSystemsPack);
			list.add(okiMlPack);
			list.add(tscPack);
			list.add(zebraPack);
			list.add(datamaxPack);
			list.add(brotherHbpPack);
			list.add(canonIvecPack);
			list.add(oplPack);
			list.add(escprPack);
			list.add(hplipPack);
			list.add(gutenprintPack);

			// The SpliX library is left out on QNX (BlackBerry) ARM devices.
			if (!DriverPackManager.getLibSuffix(appContext, false).equals("bb_arm")) {
				// The check passes supportPie false, so the suffix equals "bb_arm" only on a QNX
				// arm device that does not also get the TV prefix.
				list.add(splixPack);	
			}

			list.add(urfPack);
			list.add(gwpPack);		
			list.add(escPosPack);	
			list.add(n5Pack);	
			list.add(woosimPack);
			list.add(fujitsuPack);
			list.add(canonCaptPack);
			list.add(starMicronicsPack);
			list.add(regoPack);
			
		}
		
		return list;
	}
	
	/**
	 * Asks each pack to detect drivers for the printer, drops null entries and entries already
	 * collected (by DriverEntry equality), then sorts ready entries first.
	 */
	public List<DriverHandleInfo> listDrivers(Connection connection, Printer printerToSetup) {
		List<InternalDriver> allPacks = listPacks(connection);
		List<DriverHandleInfo> drivers = new ArrayList<DriverHandleInfo>();
		Iterator<InternalDriver> packs = allPacks.iterator();
		while (packs.hasNext()) {
			List<DriverEntry> list = packs.next().detectDrivers(printerToSetup);
			for (DriverEntry entry : list) {
				if (entry != null && !drivers.contains(entry)) {
					drivers.add(entry);
				}
			}
		}
		Collections.sort(drivers, readyFirst);
		return drivers;
	}

	/**
	 * Returns false when there is no active network; otherwise returns true for a connected or
	 * still-connecting network.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return (network != null && network.isConnectedOrConnecting());
	}
	
	/**
	 * The entry's family is the pack, and its pack spec serves as the "name|version" driverId.
	 */
	public boolean ensureInstalled(DriverEntry entry, boolean isDownloadAllowed, ProgressListener progressListener) {
		return ensureInstalled(entry.getFamily(), entry.getPackSpec(), isDownloadAllowed, progressListener);
	}

	/**
	 * Defaults: bundled assets are checked, a library suffix is added, "_pie" is allowed and "_64"
	 * is not.
	 */
	public boolean ensureInstalled(InternalDriver pack, String driverId, boolean isDownloadAllowed, ProgressListener progressListener) {
		return ensureInstalled(pack, driverId, isDownloadAllowed, progressListener, false, true, true);
	}
	
	public boolean ensureInstalled(InternalDriver pack, String driverId, boolean isDownloadAllowed, ProgressListener progressListener, boolean ignoreFile) {
		return ensureInstalled(pack, driverId, isDownloadAllowed, progressListener, ignoreFile, true, true);
	}

	/**
	 * Stays empty until downloadPack computes a zip name containing "_sane_".
	 */
	private String saneLibPack = "";
	
	public String getSaneLibPack() {
		return saneLibPack;
	}

	public boolean ensureInstalled(InternalDriver pack, String driverId, boolean isDownloadAllowed, ProgressListener progressListener, boolean ignoreFile, boolean addSuffix, boolean suffixPie) {
		return ensureInstalled(pack, driverId, isDownloadAllowed, progressListener, ignoreFile, addSuffix, suffixPie, false);
	}

	/**
	 * Returns true when the pack is installed, or after it has been installed from assets or the
	 * network. Returns false when it is missing and nothing may be fetched. Download failures
	 * surface as exceptions, not as false.
	 */
	public boolean ensureInstalled(InternalDriver pack, String driverId, boolean isDownloadAllowed, ProgressListener progressListener, boolean ignoreFile, boolean addSuffix, boolean suffixPie, boolean support64) {
		boolean result = true;
		String filename = pack.getFileName();
		// A file name containing "internal" counts as installed at once, with no version check and
		// no download.
		if (filename.contains("internal")) {
			return result;
		}
		String version = pack.getVersion();
		String key = pack.getKey();
		// Installed means that the version stored under the pack's key equals the pack's version
		// and that the pack's file exists in the internal directory for that key. extractPack
		// stores the second "|" part of driverId under the first part, so the check passes after
		// an install only when those parts match getKey() and getVersion().
		if (version.equals(preferences.getString(key, ""))) {
			result = (new File(MemoryManager.getInternalDir(key), filename).exists());
		} else {
			result = false;
		}
		
		boolean isDownloadPossible = false;
		
		// Unless ignoreFile is set, a bundled asset under "data" whose name contains the key
		// allows installing even when downloading is not allowed. A failing asset listing is
		// ignored and leaves this false.
		if (!ignoreFile) {
			try {
				String[] assets = appContext.getAssets().list("data");
				for(int i = 0; i < assets.length; i++) {
					if (assets[i].contains(key)) {
						isDownloadPossible = true;
						break;
					}
				}
			} catch (IOException e) {
			}
		}
		
		if (!result && (isDownloadAllowed || isDownloadPossible)) {
			// downloadPack throws when it cannot install, so reaching the next assignment means
			// extractPack completed.
			downloadPack(driverId, addSuffix, suffixPie, support64, filename, version, progressListener);
			result = true;
		}
		
		return result;
	}

	/**
	 * Walks the packs in listPacks order and returns the first driver whose pack recognizes
	 * printerToSetup.driverName and is already installed, never downloading. An install check that
	 * throws counts as a missing pack. Null means no pack qualified. A fresh transport is created
	 * for every pack tried.
	 */
	public PrinterDriver findDriver(Connection connection, Printer printerToSetup, ProgressListener pl) {
		PrinterDriver result = null;
		List<InternalDriver> allPacks = listPacks(connection);
		Iterator<InternalDriver> packs = allPacks.iterator();
		while (packs.hasNext()) {
			InternalDriver pack = packs.next();
			result = pack.createDriverByName(printerToSetup.driverName, printerToSetup.driverReadableName, connection.createTransport());
			if (result != null) {
				try {
					if (ensureInstalled(pack, printerToSetup.driverName, false, pl)) {
						return result;
					}
				} catch (Exception ex) {
				}
				result = null;
			}
		}
		return result;
	}

	public boolean ensureInstalled(InternalDriver pack, boolean isDownloadAllowed, ProgressListener progressListener) {
		boolean result = false;
		try {
			// A pack that is not a SaneDriver fails this cast, so the method returns false, as it
			// does for any install failure. SANE packs skip the bundled-asset scan, get no "_pie"
			// and may get "_64".
			SaneDriver sd = (SaneDriver) pack;
			result = ensureInstalled(pack, sd.identityKey(), isDownloadAllowed, progressListener, true, true, false, true);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Puts ready entries first. With o1 not ready and o2 ready the result is 1 - 0 = 1, so o1
	 * sorts after o2. Collections.sort is stable, so entries of equal readiness keep their
	 * listPacks order.
	 */
	Comparator<DriverHandleInfo> readyFirst = new Comparator<DriverHandleInfo>() {
		@Override
		public int compare(DriverHandleInfo o1, DriverHandleInfo o2) {
			return compareReadiness(o1, o2);
		}
		public int compareReadiness(DriverHandleInfo o1, DriverHandleInfo o2) {
			return (o2.isReady() ? 1 : 0) - (o1.isReady() ? 1 : 0);
		}
	};
	
	/**
	 * Builds a browsable tree of every driver of the connection's packs. All names are merged into
	 * one sorted, case-insensitive map, which is then walked in order while up to three group
	 * levels are formed from the leading words of each display name, so related models share
	 * parent nodes.
	 */
	public List<TreeNode> buildDriverTree(Connection connection) {
		List<InternalDriver> allPacks = listPacks(connection);
		TreeMap<String, DriverHandleInfo> map = new TreeMap<String, DriverHandleInfo>();
		List<DriverHandleInfo> newEntities = new ArrayList<DriverHandleInfo>();
		
		Iterator<InternalDriver> packs = allPacks.iterator();
		while (packs.hasNext()) {
			newEntities.clear();
			// Every entry is later cast to DriverEntry, so packs must list that type.
			newEntities = new ArrayList<DriverHandleInfo>(packs.next().listDrivers());
			Iterator<DriverHandleInfo> entries = newEntities.iterator();
			while (entries.hasNext()) {
				DriverEntry item = (DriverEntry) entries.next();
				// Keys are lowercase names, so names differing only in case collide, and a later
				// entry from the same family silently replaces the earlier one.
				DriverHandleInfo existed = map.put(item.name.toLowerCase(), item);
				// On a clash between families, both entries get their family name in parentheses
				// and are re-keyed. For example, "Model X" from A and then from B: the put stores
				// B's entry and returns A's, A's entry becomes "Model X (A)", and B's entry is
				// removed by its old key and stored as "Model X (B)".
				if (existed != null && !item.getFamily().getName().equals(((DriverEntry) existed).getFamily().getName())) {
					((DriverEntry) existed).name = ((DriverEntry) existed).name + " (" + ((DriverEntry) existed).getFamily().getName() + ")";
					map.put(((DriverEntry) existed).name.toLowerCase(), existed);
					existed = map.remove(item.name.toLowerCase());
					((DriverEntry) existed).name = ((DriverEntry) existed).name + " (" + ((DriverEntry) existed).getFamily().getName() + ")";
					map.put(((DriverEntry) existed).name.toLowerCase(), existed);					
				}
			}
		}
		
		// root holds the top-level nodes. parents is the stack of open group nodes, at most three
		// deep, whose names prefix the keys now being placed.
		Vector<TreeNode> root = new Vector<TreeNode>();
		ArrayList<TreeNode> parents = new ArrayList<TreeNode>();
		
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			TreeNode newOne = new TreeNode(map.get(key).getDisplayName(), false, map.get(key));
			// l indexes the deepest open group. Groups are popped until the deepest remaining one
			// has a name that, followed by a space or a hyphen, starts the key.
			int l = parents.size() - 1;
			while (l >= 0) {
				String parentName = parents.get(l).name.toLowerCase();
				if (!key.startsWith(parentName) || (!key.startsWith(parentName + " ") && !key.startsWith(parentName + "-"))) { 
					TreeNode closed = parents.remove(l--); 
					// A closed group that is still nested under another group and has a single
					// child takes over that child's owner, name, type and children, so one-entry
					// groups add no level. Top-level groups are kept even with one child.
					if (closed.children.size() == 1 && parents.size() > 0) {
						TreeNode replacement = closed.children.elementAt(0);
						closed.owner = replacement.owner;
						closed.name = replacement.name;
						closed.type = replacement.type;
						closed.children = replacement.children;
					}
				} else break;
			}
			
			// create new levels if need
			if (l < 2) {
				// Group names are prefixes of the display name. Level 1 ends at the first space;
				// level 2 ends at the second space or, failing that, at the first hyphen after the
				// first space; level 3 ends at the third space. For example, "HP LaserJet 1020"
				// opens "HP" and "HP LaserJet" and becomes a leaf of the latter. Nothing new opens
				// while three groups are open.
				int pos0 = newOne.name.indexOf(" ");
				if (pos0 > 0) {
					TreeNode level1;
					if (l < 0) {
						level1 = new TreeNode(newOne.name.substring(0, pos0).trim(), true, null);
						if (root.size() > 0) {
							TreeNode close = root.lastElement();
							// A leaf already at the root whose name equals the new group's name,
							// such as "Brand" before "Brand M1", is moved into the group.
							// Throughout, the code treats a node with a null children list as a
							// leaf.
							if (close.children == null && close.name.equalsIgnoreCase(level1.name)) {
								level1.children.add(root.remove(root.size() - 1));
							}
						}
						root.add(level1);
						parents.add(level1);
					} else {
						level1 = parents.get(0);
					}
					int pos1 = newOne.name.indexOf(" ", pos0 + 1);
					if (pos1 < 0) {
						pos1 = newOne.name.indexOf("-", pos0 + 1);
					}
					// A split point that starts the " (family)" suffix is ignored. For example, in
					// "Brand M1 (A)" the second space sits at the " (" position, so no level-2
					// group forms.
					if (pos1 > 0 && pos1 != newOne.name.indexOf(" (", pos0 + 1)) {
						TreeNode level2;
						if (l < 1) {
							level2 = new TreeNode(newOne.name.substring(0, pos1).trim(), true, null);
							if (level1.children.size() > 0) {
								TreeNode close = level1.children.lastElement();
								if (close.children == null && close.name.equalsIgnoreCase(level2.name)) {
									level2.children.add(level1.children.remove(level1.children.size() - 1));
								}
								// A previous sibling that is still a group with exactly one child
								// is replaced in place by that child.
								if (close.children != null && close.children.size() == 1) {
									level1.children.set(level1.children.size() - 1, close.children.get(0));
								}								
							}
							level1.children.add(level2);
							parents.add(level2);
						} else {
							level2 = parents.get(1);
						}
						int pos2 = newOne.name.indexOf(" ", pos1 + 1);
						if (pos2 > 0 && pos2 != newOne.name.indexOf(" (", pos1 + 1)) {
							TreeNode level3 = new TreeNode(newOne.name.substring(0, pos2).trim(), true, null);
							
							if (level2.children.size() > 0) {
								TreeNode close = level2.children.lastElement();
								if (close.children == null && close.name.equalsIgnoreCase(level3.name)) {
									level3.children.add(level2.children.remove(level2.children.size() - 1));
								}
								if (close.children != null && close.children.size() == 1) {
									level2.children.set(level2.children.size() - 1, close.children.get(0));
								}								
							}
							level2.children.add(level3);
							parents.add(level3);
						}
					}
				}
				// Re-reads the depth so that the entry goes under the deepest group just opened or
				// reused.
				l = parents.size() - 1;
			}
			
			// add newOne
			if (l < 0) {
				// With no open group, for example for a one-word name, the entry sits at the root.
				root.add(newOne);
			} else {
				parents.get(l).children.add(newOne);
			}
		}
		
		return root;
	}


	/**
	 * Creation is delegated to the entry's own family, with no install check.
	 */
	public PrinterDriver createDriver(DriverEntry driverEntry,
			TransportBase transportBase) {
		return driverEntry.getFamily().createDriver(driverEntry, transportBase);
	}

	/**
	 * Reads Build.CPU_ABI by reflection and falls back to "arm" when the field is missing or null.
	 * Other failures are reported and also leave "arm".
	 */
	public static String getCpuAbi() {
		String result = "arm";
		try {
			Class buildClass = Build.class;
			Field cpuAbiField = buildClass.getField("CPU_ABI");
			result = (String) cpuAbiField.get(null);
			if (result == null) {
				return "arm";
			}
		} catch (NoSuchFieldException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrinterManager.reportError(ex);
		}
		return result;
	}

	public static String getLibSuffix(Context context, boolean supportPie) {
		return getLibSuffix(context, supportPie, false);
	}

	/**
	 * Builds the device part of a pack name in this order: ABI family, optional "_64", optional
	 * "_pie", then the "bb_" and "gtv_" prefixes. For example, ABI "arm64-v8a" on API 23 with both
	 * flags set gives "arm_64_pie".
	 */
	public static String getLibSuffix(Context context, boolean supportPie, boolean support_64) {
		
		String abi = DriverPackManager.getCpuAbi();
		String abi2 = "arm";
		String result;
		// Any ABI containing neither "arm" nor "mips" is treated as x86.
		if (abi.toLowerCase().indexOf("arm") >= 0) {
			result = abi2;
		} else {
			abi2 = "mips";
			if (abi.toLowerCase().indexOf("mips") >= 0) {
				result = abi2;
			} else {
				abi2 = "x86";
				result = abi2;
			}
		}
		
		// indexOf > 0 needs "64" after the first character, which holds for "arm64-v8a" and
		// "x86_64".
		if (support_64 && abi.indexOf("64") > 0) {
			result += "_64";
		}
		
		// On these listed models the result is forced to plain "arm", dropping any "_64".
		if ("VAP430".equals(Build.MODEL) ||
				"NSZ-GS7/GX70".equals(Build.MODEL) ||
				"NX008HI".equals(Build.MODEL) ||
				"NX008HD8".equals(Build.MODEL)||
				"NX008HD8G".equals(Build.MODEL) ||
				"PMP5580C".equals(Build.MODEL) ||
				"PMP5770D".equals(Build.MODEL)
				) {
			abi2 = "arm";
			result = abi2;
		}
		
		try {
			// SDK_INT is read by reflection. "_pie" is added from API 21 on, and a missing field
			// skips it.
			if (supportPie && (Integer)Build.VERSION.class.getField("SDK_INT").get(null) >= Build.VERSION_CODES.LOLLIPOP) {
				result = result + "_pie";
			}
		} catch (NoSuchFieldException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrinterManager.reportError(ex);
		}
		
		try {
			if ("qnx".equals(System.getProperty("os.name"))) {
				result = "bb_" + result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			PrinterManager.reportError(ex);
		}
		
		try {
			// hasSystemFeature is invoked by reflection with the TV feature name. A true answer
			// adds "gtv_" outside any "bb_", for example "gtv_bb_arm".
			Boolean isTV = (Boolean) PackageManager.class.getMethod("hasSystemFeature", String.class).invoke(context.getPackageManager(), "com.google.android.tv");
			if (isTV.booleanValue()) {
				result = "gtv_" + result;
			}
		} catch (NoSuchMethodException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
			PrinterManager.reportError(ex);
		}
		
		return result;
	}
	
    /**
     * For a package p at version 2.1 this yields "Android_PrintService_p_2.1". The version part is
     * empty when the lookup fails.
     */
    public String getAppIdentity() {
        return "Android_PrintService_" + appContext.getApplicationInfo().packageName + "_" + getAppVersion();
    }

    private String getAppVersion() {
        String result = "";
        try {
            result = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	PrinterManager.reportError(ex);
        }
        return result;
    }

    /**
     * Counts the bytes handed to the reader and reports whole percentages of totalSize to the
     * listener, once per change. Under ZipInputStream it counts compressed archive bytes, which is
     * what the content length measures.
     */
    private class ProgressInputStream extends BufferedInputStream {
		private int totalSize;
		private int bytesRead;
		private int lastPercent;
		private ProgressListener listener;

		public ProgressInputStream(InputStream is, int totalSize, ProgressListener listener) {
			super(is, 4 * 1024);
			this.totalSize = totalSize;
			bytesRead = 0;
			lastPercent = 0;
			this.listener = listener;
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				bytesRead++;
				notifyProgress();
			}
			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Routed through the three-argument read so that each chunk is counted exactly once.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int count = super.read(buffer, offset, length);
			if (count > 0) {
				bytesRead += count;
				notifyProgress();
			}
			return count;
		}

		private void notifyProgress() {
			// A totalSize of -1, from an unknown content length, suppresses all reports.
			if (totalSize == -1) {
				// content-length undetermined
				return;
			}
			// The long multiplication keeps bytesRead * 100 from overflowing int for packs above
			// about 21 MB. For example, 50,000 of 200,000 bytes gives 25, and the listener hears
			// 25 only once.
			int percent = (int) ((bytesRead * 100L) / totalSize);
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.onProgress(percent);
			}
		}
	}
	
	@SneakyThrows
	private void downloadPack(String driverId, boolean addSuffix, boolean suffixPie, boolean support64, String filename, String version, ProgressListener progressListener) {
		try {
			String[] values = driverId.split("\\|");
			// driverId is "name|version". The zip name joins the two with an underscore, turns the
			// version's dots and hyphens into underscores, and adds the library suffix when
			// addSuffix is set. For example, "escpr|1.2-3" with suffix "arm_pie" gives
			// "escpr_1_2_3_arm_pie.zip". A driverId without "|" fails at values[1].
			String libPackName = values[0] + "_" + values[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (addSuffix ? ("_" + DriverPackManager.getLibSuffix(appContext, suffixPie, support64)) : "") + ".zip";
			if (libPackName.contains("_sane_")) {
				// This is stored before any install attempt, so it is set even if this download
				// then fails.
				saneLibPack = libPackName;
			}
			AssetManager assetManager = appContext.getAssets();
			try {
				// A bundled copy under assets/data is used first. Only a FileNotFoundException for
				// it leads to the network path.
				AssetFileDescriptor afd = assetManager.openFd("data/" + libPackName);
				try {
					afd.getFileDescriptor();
					extractPack(driverId, filename, new ProgressInputStream(new BufferedInputStream(afd.createInputStream(), 4096), (int) afd.getLength(), progressListener));
				} finally {
					afd.close();
				}
			} catch (FileNotFoundException ex) {
				// Without an active or connecting network the install fails immediately.
				if (!isNetworkAvailable()) {
					throw new Exception("no connection");
				}
				
				PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running during the download, and the finally
				// block releases it on every exit.
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintService");
				wakeLock.acquire();
				
				// Attempts go through the mirrors in order. After the last mirror fails, up to
				// three further rounds restart at the first mirror after a 500 ms pause. That is
				// at most 8 requests with the two built-in mirrors, and 4 with a single configured
				// server.
				int mirrorIndex = 0;
				int reconnectsCount = 0;
				Request connection = null;
				try {
					while (true) {
						try {
							// Each attempt uses a new Request and disconnects the previous one
							// first.
							if (connection != null) {
								connection.disconnect();
							}
							connection = Request.create(appContext);
							connection.setDoInput(true);
							connection.setDoOutput(false);
							connection.setTimeout(30000);
							connection.addHeader("Connection", "close");
							connection.get(libPackUrls()[mirrorIndex] + libPackName);
							connection.logResponse();
							
							int contentLength = connection.getContentLength();
							InputStream inputStream = connection.getResponseStream();
							// Only a successful response is extracted, and the loop ends once
							// extraction returns.
							if (connection.isSuccessful()) {
								extractPack(driverId, filename, new ProgressInputStream(inputStream, contentLength, progressListener));
							} else {
								// A failed status advances like an I/O error. After the last round
								// it throws the localized server-unavailable message.
								if (mirrorIndex < libPackUrls().length - 1) {
									mirrorIndex++;
									continue;
								}
								if (reconnectsCount < 3) {
									reconnectsCount++;
									mirrorIndex = 0;
									Thread.sleep(500);
									continue;
								}
								throw new Exception(appContext.getString(R.string.error_server_unavailable));
							}
							
							break;
						} catch (IOException ioException) {
							// An IOException from the request or from extracting the stream is
							// retried the same way, and after the last round the latest one is
							// rethrown. Other exceptions from extractPack are not retried.
							if (mirrorIndex < libPackUrls().length - 1) {
								mirrorIndex++;
								continue;
							}
							if (reconnectsCount < 3) {
								reconnectsCount++;
								mirrorIndex = 0;
								Thread.sleep(500);
								continue;
							}
							throw ioException;
						}
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					// A failure to release the lock is reported and then rethrown.
					if (wakeLock != null) {
						try {
							wakeLock.release();
						} catch (Exception e) {
							PrinterManager.reportError(e);
							throw e;
						}
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Unzips a pack stream into the pack's internal ("phone/") and external ("sdcard/")
	 * directories, marks checkFile executable, then records the version. The record is written
	 * last, so an install that fails part way does not record the new version.
	 */
	@SneakyThrows
	private void extractPack(String libPack,
			String checkFile, InputStream fromStream) {
		try {
			String[] libPackInfo = libPack.split("\\|");
			
			ZipInputStream zip = new ZipInputStream(fromStream);
			int BUFFER_SIZE = 4 * 4096 + 2;
			
			// Both target directories are chosen by the name part of libPack.
			File dirPhone = MemoryManager.getInternalDir(libPackInfo[0]);
			File dirSdcard = MemoryManager.getExternalDir(libPackInfo[0]);
			
			byte[] buffer = new byte[4096];
			
			while (true) {
				
				ZipEntry zipEntry = zip.getNextEntry();
				if (zipEntry == null) {
					break;
				}
				
				String entryName = zipEntry.getName();
				File target = null;
				
				// Only entries under "phone/" or "sdcard/" are written; for example,
				// "phone/lib/a.so" goes to dirPhone/lib/a.so. Names lacking the slash (such as
				// "phonebook"), other roots, and paths that FileUtils2.isInside rejects are
				// skipped.
				if (entryName.startsWith("phone")) {
					entryName = entryName.substring("phone".length());
					if (!entryName.startsWith("/")) {
						continue;
					}
					target = new File(dirPhone, entryName.substring(1));
					if (!FileUtils2.isInside(dirPhone, target)) {
						continue;
					}
				} else if (entryName.startsWith("sdcard")) {
					entryName = entryName.substring("sdcard".length());
					if (!entryName.startsWith("/")) {
						continue;
					}
					target = new File(dirSdcard, entryName.substring(1));
					if (!FileUtils2.isInside(dirSdcard, target)) {
						continue;
					}
				} else {
					continue;
				}
				
				// Entries whose target exists with the entry's timestamp are skipped. Setting that
				// timestamp after writing lets a later extraction of the same archive skip them.
				if (!target.exists() || target.lastModified() != zipEntry.getTime()) {
					if (!zipEntry.isDirectory()) {
						// A file entry needs its parent directory to exist already, for instance
						// from an earlier directory entry of the archive, because only directory
						// entries are created with mkdirs.
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target), BUFFER_SIZE);
						try {
						int size = 0;
						while (true) {
							// Copies exactly the declared entry size. An early end of data throws,
							// and a read of 0 simply loops.
							if (size == zipEntry.getSize()) {
								break;
							}
							int read = zip.read(buffer);
							if (read > 0) {
								bufferedOutputStream.write(buffer, 0, read);
								size = size + read;
							} else if (read == -1) {
								throw new Exception("Unexpected end of archive");
							}
						}
						
						} finally {
							bufferedOutputStream.close();
						}
					} else if (!target.exists() && !target.mkdirs()) {
						// A directory entry whose path cannot be created aborts the install before
						// the version is recorded.
						throw new Exception("Can't make directory " + target.getAbsolutePath());
					}
					target.setLastModified(zipEntry.getTime());
				}
			}
			
			// checkFile is relative to the internal directory, and an empty name skips the
			// permission step.
			if (checkFile.length() > 0) {
				File file = new File(dirPhone, checkFile);
				
				boolean isExecutable = false;
				try {
					// File.setExecutable is looked up by reflection. If it is missing or returns
					// false, the hidden android.os.FileUtils.setPermissions is invoked instead.
					Method setExecutable = file.getClass().getMethod("setExecutable", boolean.class);
					isExecutable = ((Boolean) setExecutable.invoke(file, true)).booleanValue();
				} catch (NoSuchMethodException ex) {
				} catch (Exception ex) {
					throw ex;
				}
				if (!isExecutable) {
					try {
						Class<?> fileUtils = Class.forName("android.os.FileUtils");
						Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
						// chmod 777
						setPermissions.invoke(null, file.getAbsolutePath(), 33279, -1, -1);
					} catch (Exception ex) {
						throw ex;
					}
				}
			}
			
			// Stores version under name, the pair ensureInstalled compares with getKey() and
			// getVersion(). commit writes synchronously, so the record exists when this method
			// returns.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(libPackInfo[0], libPackInfo[1]);
			editor.commit();
		} catch (Exception ex) {
			throw ex;
		}
	}


}
