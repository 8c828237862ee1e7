/*
 * Holds one printer's identity, owner account, connections and stored option choices, and links
 * them to a print driver and an optional scanner driver. A saved printer is rebuilt from XML by
 * the element constructor and written back by saveToXml, while discovery elements fill a fresh
 * instance through loadFromXml or parseScannerXml. Stored option maps keyed by context type are
 * pushed into the driver by applyOptionSet and kept in step when the user picks a value, after
 * which MemoryManager.savePrinter persists the printer. mergeFrom folds another discovered entry's
 * connections, ids and scanner into this one. Print jobs from every instance go to one static
 * executor with a single worker thread, so they run one at a time in submission order.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.Result;
import android.util.Pair;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageSetup;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.PrinterOption2;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.ConnectionSpec;
import com.torrofen.printservice.core.connection.BjnpConnection;
import com.torrofen.printservice.core.connection.BluetoothConnection;
import com.torrofen.printservice.core.connection.Connection;
import com.torrofen.printservice.core.connection.ConnectionComparator;
import com.torrofen.printservice.core.connection.IppConnection;
import com.torrofen.printservice.core.connection.LpdConnection;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.connection.StarMicronicsConnection;
import com.torrofen.printservice.core.connection.WrptConnection;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ScannerDriver;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.ImagesOptions;
import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.printerparameters.PrintOptions;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneListener;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.PrinterMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Two instances are equal when PrinterMatcher.isMatch says so, not by comparing fields. The driver
 * stays null until applyOptionSet receives one, and only the methods that check for null tolerate
 * that state.
 */
public class Printer implements com.torrofen.printservice.Printer2 {

	/**
	 * Set only by applyOptionSet; while it is null, saveToXml writes the stored options map
	 * instead of live driver selections.
	 */
	private PrinterDriver driver;
	/**
	 * Set by setScanner, directly or through mergeFrom. The scanner delegating methods call it
	 * without a null check, so they need a scanner to be set first; isScannerMissing tells whether
	 * one is.
	 */
	private ScannerDriver scanner = null;

	public int type;
	public String driverName;
	public String driverReadableName;
	public String title;
	public String description;
	/**
	 * Copy-on-write, so the connect thread and other readers iterate a snapshot while the list is
	 * changed. mergeFrom inserts at a binary-search position by ConnectionComparator, which relies
	 * on the list already being in that order, while addTransport simply appends.
	 */
	public CopyOnWriteArrayList<Connection> transports;
	/**
	 * Filled from scanner entries in mergeFrom; getPrimaryAddress falls back to it, and
	 * markCombined checks it together with transports.
	 */
	public CopyOnWriteArrayList<Connection> secondaryTransports;
	/**
	 * Per context type, maps option id to a pair of the selected value id and the flag written as
	 * the user_selected attribute.
	 */
	private Map<ContextType, Map<String, Pair<String, Boolean>>> options;
	/**
	 * Scan option id to value id. It is loaded from scan_options, refreshed by applyScanOptions
	 * and updated by setScanOption.
	 */
	private volatile Map<String, String> scanOptions;
	public Account owner;
	public String transportTypeName;
	public Hashtable<String, String> capabilities;
	public String model;
	/**
	 * Prefixes and suffixes of these ids decide hasSaneDevice, isLocal and the requirement kind in
	 * submitPrintJob.
	 */
	public CopyOnWriteArraySet<String> ids;
	public boolean online;

	/**
	 * Leaves owner, title and the other descriptive fields null until loadFromXml or
	 * parseScannerXml fills them.
	 */
	public Printer(int type) {
		this.type = type;
		transports = new CopyOnWriteArrayList<Connection>();
		secondaryTransports = new CopyOnWriteArrayList<Connection>();
		options = new EnumMap<ContextType, Map<String, Pair<String, Boolean>>>(ContextType.class);
		scanOptions = new HashMap<String, String>();
		ids = new CopyOnWriteArraySet<String>();
	}

	/**
	 * Reads the layout that saveToXml writes. The type text goes through Integer.valueOf, so a
	 * missing or non-numeric type throws and construction fails.
	 */
	public Printer(Element printerElement) {
		transports = new CopyOnWriteArrayList<Connection>();
		secondaryTransports = new CopyOnWriteArrayList<Connection>();
		ids = new CopyOnWriteArraySet<String>();

		NodeList nodeList;
		NodeList children;
		// getElementsByTagName searches all descendants, so id elements nested anywhere under the
		// printer are collected, and each child node value of an id becomes one entry in the set.
		nodeList = printerElement.getElementsByTagName("id");
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("id")) {
				children = nodeList.item(i).getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					ids.add(children.item(j).getNodeValue());
				}
			}
		}

		options = new EnumMap<ContextType, Map<String, Pair<String, Boolean>>>(ContextType.class);
		type = Integer.valueOf(XmlUtils.getText(printerElement, "type"));
		title = XmlUtils.getText(printerElement, "title");
		model = XmlUtils.getText(printerElement, "model");
		description = XmlUtils.getText(printerElement, "description");
		transportTypeName = XmlUtils.getText(printerElement, "current_transport_type_name");
		owner = new Account();
		// Owner fields come from flat dotted tag names, the same names saveToXml writes.
		owner.address = XmlUtils.getText(printerElement, "owner.address");
		owner.city = XmlUtils.getText(printerElement, "owner.city");
		owner.country = XmlUtils.getText(printerElement, "owner.country");
		owner.email = XmlUtils.getText(printerElement, "owner.email");
		owner.id = XmlUtils.getText(printerElement, "owner.id");
		owner.login = XmlUtils.getText(printerElement, "owner.login");
		owner.name = XmlUtils.getText(printerElement, "owner.name");
		owner.nick = XmlUtils.getText(printerElement, "owner.nick");
		owner.password = XmlUtils.getText(printerElement, "owner.password");
		owner.phone = XmlUtils.getText(printerElement, "owner.phone");
		owner.state = XmlUtils.getText(printerElement, "owner.state");
		owner.zip = XmlUtils.getText(printerElement, "owner.zip");
		driverName = XmlUtils.getText(printerElement, "drv_name");
		driverReadableName = XmlUtils.getText(printerElement, "drv_readable_name");

		// options parsing
		nodeList = printerElement.getElementsByTagName("options");
		if (nodeList.getLength() > 0) {
			options.clear();
		}
		// Picks the layout: the first child named DEFAULT means the per-context layout, such as
		// <options><DEFAULT>..</DEFAULT><FILES>..</FILES></options>. The first child named paper
		// means the flat layout, such as <options><paper>A4</paper>..</options>. If neither name
		// appears, the flag keeps its initial true and flat parsing is used.
		boolean defaultOptions = true;
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE && nodeList.item(i).getNodeName().equals("options")) {
				children = nodeList.item(i).getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					if (children.item(j).getNodeType() == Node.ELEMENT_NODE && children.item(j).getNodeName().equals(
							ContextType.DEFAULT.name())) {
						defaultOptions = false;
						break;
					} else if (children.item(j).getNodeType() == Node.ELEMENT_NODE && children.item(j).getNodeName()
							.equals("paper")) {
						defaultOptions = true;
						break;
					}
				}
				if (defaultOptions) {
					parseDefaultOptions(nodeList.item(i), options);
				} else {
					parseTypedOptions(nodeList.item(i), options);
				}
				// Only the first options element is parsed; any later ones are ignored.
				break;
			}
		}

		// Each element child becomes id to the value of its first child, so each must contain
		// text; non-element children are skipped.
		scanOptions = new HashMap<String, String>();
		NodeList scanOptionNodes = printerElement.getElementsByTagName("scan_options");
		MemoryManager.debug("Printer", "creating scan_options");

		if (scanOptionNodes != null) {
			MemoryManager.debug("Printer", "node != null");

			for (int i = 0; i < scanOptionNodes.getLength(); i++) {
				if (scanOptionNodes.item(i).getNodeType() == Node.ELEMENT_NODE && scanOptionNodes.item(i).getNodeName().equals("scan_options")) {
					children = scanOptionNodes.item(i).getChildNodes();
					for (int j = 0; j < children.getLength(); j++) {
						if (children.item(j).getNodeType() == Node.ELEMENT_NODE)
							scanOptions.put(children.item(j).getNodeName(), children.item(j).getFirstChild().getNodeValue());
					}
				}
			}
		} else {
			MemoryManager.debug("Printer", "node == null");
		}

		// transports parsing
		if (type == 6 || type == 7) {
			// Only types 6 and 7 keep one explicit connection. Its protocol text picks the
			// Connection class, and the bluetooth match ignores case and also switches type to 1
			// and the transport name to Bluetooth. A missing protocol reaches toLowerCase and
			// throws, and the catch reports it, so the printer is still built without that
			// connection.
			try {

				Connection connection = null;
				String name = XmlUtils.getText(printerElement, "transport_type.id");
				String protocol = XmlUtils.getText(printerElement, "transport_type.name");
				String connectionString = XmlUtils.getText(printerElement, "transport_type.connectionString");
				if ("RAW".equals(protocol)) {
					connection = new RawConnection(name, connectionString);
				} else if ("LPD".equals(protocol)) {
					connection = new LpdConnection(name, connectionString);
				} else if ("IPP".equals(protocol)) {
					connection = new IppConnection(name, connectionString, "PH4Android");
				} else if ("BJNP".equals(protocol)) {
					connection = new BjnpConnection(name, connectionString);
				} else if ("WRPT".equals(protocol)) {
					connection = new WrptConnection(name, connectionString);
				} else if ("StarMicronics".equals(protocol)) {
					connection = new StarMicronicsConnection(name, connectionString);
				} else if ("bluetooth".equals(protocol.toLowerCase())) {
					connection = new BluetoothConnection(name, connectionString);
					type = 1;
					transportTypeName = "Bluetooth";
				}
				transports.add(connection);
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
		}
	}

	public void setScanner(ScannerDriver scanner) {
		this.scanner = scanner;
	}

	/**
	 * Returns null rather than an empty list when no scanner is set.
	 */
	public List<SaneListener> getScanOptionList() {
		return scanner != null ? scanner.getScanOptions() : null;
	}

	/**
	 * Works in two directions. With no saved values, it captures the scanner's current value id
	 * for each option into scanOptions. Otherwise it pushes each saved value onto the scanner
	 * option with the same id, cast to SaneOption. A value the option refuses is reported and the
	 * loop goes on with the rest. Saved ids that match no scanner option are left in the map
	 * unchanged.
	 */
	private void applyScanOptions() {

		List<SaneListener> savedScan = scanner.getScanOptions();

		MemoryManager.debug("Printer", "read scan options callback");

		if (scanOptions.isEmpty()) {
			MemoryManager.debug("Printer", "scan options isEmpty");
			if (savedScan != null) {
				for (SaneListener option : savedScan) {
					this.scanOptions.put(((SaneOption) option).getId(), ((SaneOption) option).getValue().getId());
				}
			}
		} else {
			if (savedScan != null) {
				MemoryManager.debug("Printer", "scan options not Empty");
				for (String savedId : scanOptions.keySet()) {
					for (SaneListener option : savedScan) {
						if (((SaneOption) option).getId().equals(savedId)) {
							try {
								String bufValue = scanOptions.get(savedId);
								((SaneOption) option).SetValue(bufValue);
							} catch (Exception e) {
								MemoryManager.debug("Printer", "value not setted");
								PrinterManager.reportError(e);
							}
						}
					}
				}
			} else
				MemoryManager.debug("Printer", "scan options are null");
		}
	}
	/**
	 * Readiness is whatever initOptions reports.
	 */
	public boolean isScannerReady() {
		return scanner.initOptions();
	}

	public OptionValue findScanOption(String option) {
		return scanner.getOptionValue(option);
	}

	/**
	 * Returns the first acceptance result. The saved map entry is replaced and the printer
	 * persisted only when the scanner accepts the value, so a refused value leaves the stored
	 * choice as it was.
	 */
	public boolean setScanOption(String option, OptionValue value) throws SaneNative.SaneException {
		boolean accepted = scanner.setOptionValue(option, value);
		if (accepted == true) {
			if (scanner.setOptionValue(option, value)) {
				scanOptions.remove(option);
				scanOptions.put(option, value.getId());
				MemoryManager.savePrinter(this);
			}
		}
		return accepted;

	}

	/**
	 * Wraps the single name in a one-element array and otherwise behaves like the array overload
	 * further down.
	 */
	public boolean startPreviewScan(ScanListener listener, String docName, int dpi, int color, boolean background) {
		return scanner.startPreviewScan(listener, new String[] { docName }, dpi, color, background);
	}

	public boolean startScan(ScanListener listener, String docName, int dpi, int color, boolean background) {
		return scanner.startScan(listener, new String[] { docName }, dpi, color, background);
	}

	public boolean hasSaneDevice() {
		if (SaneNative.libStatus() == SaneNative.LS_OK) {
			for (String id : ids) {
				if (id.startsWith("sane://")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isScannerMissing() {
		return (scanner == null);
	}

	/**
	 * Needs a scanner set, like the other scanner delegating methods.
	 */
	public void closeScanner() {
		scanner.stopScan();
	}

	/**
	 * Each element child's name must be a ContextType constant, or valueOf throws
	 * IllegalArgumentException. Each option element inside it must carry a user_selected
	 * attribute, and an option with no child node is skipped. The node parameter is reused as the
	 * loop cursor.
	 */
	private void parseTypedOptions(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
		NodeList optionSetNodes = node.getChildNodes();

		for (int j = 0; j < optionSetNodes.getLength(); j++) {
			node = optionSetNodes.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// retrieving name of option set
				ContextType name = ContextType.valueOf(node.getNodeName());
				Map<String, Pair<String, Boolean>> map = new HashMap<String, Pair<String, Boolean>>();
				NodeList optionNodes = node.getChildNodes();
				for (int k = 0; k < optionNodes.getLength(); k++) {
					node = optionNodes.item(k);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// retrieving name of option
						String attName = node.getNodeName();
						Node value = node.getFirstChild();
						if (value != null) {
							// retrieving value of option
							String attValue = value.getNodeValue();
							// Only the exact text true gives a true flag; True or an empty value
							// give false.
							String userSelected = node.getAttributes().getNamedItem("user_selected").getNodeValue();
							map.put(attName, new Pair<String, Boolean>(attValue, "true".equals(userSelected)));
						}
					}
				}
				options.put(name, map);
			}
		}
	}

	/**
	 * Spreads one flat list over the DEFAULT, FILES and IMAGES contexts, and only these three get
	 * maps. paper, paper_files and paper_images each go to their own context under the key paper,
	 * and every other option is copied into all three. Every element must contain a text child.
	 */
	private void parseDefaultOptions(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
		NodeList optionNodes = node.getChildNodes();

		Map<String, Pair<String, Boolean>> optionsGeneral = new HashMap<String, Pair<String, Boolean>>();
		Map<String, Pair<String, Boolean>> optionsPdf = new HashMap<String, Pair<String, Boolean>>();
		Map<String, Pair<String, Boolean>> optionsImages = new HashMap<String, Pair<String, Boolean>>();

		for (int j = 0; j < optionNodes.getLength(); j++) {
			node = optionNodes.item(j);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String attName = node.getNodeName();
				String value = node.getFirstChild().getNodeValue();
				// The flag is true except for paper-prefixed options whose value is auto in any
				// case. For example, paper_images=AUTO is stored as the pair (AUTO, false).
				boolean autoOption = true;
				if (attName.startsWith("paper")) {
					autoOption = !value.equalsIgnoreCase("auto");
				}
				String valueNormal = value;
				// Strips the eight-character default_ prefix, so default_A4 becomes A4. The auto
				// check runs first, so default_auto keeps a true flag and is stored as auto.
				if (valueNormal.startsWith("default_")) {
					valueNormal = valueNormal.substring(8);
				}
				if (attName.equals("paper")) {
					optionsGeneral.put("paper", new Pair<String, Boolean>(valueNormal, autoOption));
				} else if (attName.equals("paper_files")) {
					optionsPdf.put("paper", new Pair<String, Boolean>(valueNormal, autoOption));
				} else if (attName.equals("paper_images")) {
					optionsImages.put("paper", new Pair<String, Boolean>(valueNormal, autoOption));
				} else {
					optionsGeneral.put(attName, new Pair<String, Boolean>(valueNormal, autoOption));
					optionsPdf.put(attName, new Pair<String, Boolean>(valueNormal, autoOption));
					optionsImages.put(attName, new Pair<String, Boolean>(valueNormal, autoOption));
				}
			}
		}
		options.put(ContextType.DEFAULT, optionsGeneral);
		options.put(ContextType.FILES, optionsPdf);
		options.put(ContextType.IMAGES, optionsImages);
	}

	/**
	 * Always writes options in the per-context layout, so a reload goes through parseTypedOptions.
	 * With a driver set, its live selections are written; otherwise the stored map is.
	 */
	public void saveToXml(Element rootElement) {
		Element printerNode = XmlUtils.addElement(rootElement, "printer");
		for (String id : ids) {
			XmlUtils.addTextElement(printerNode, "id", id);
		}
		XmlUtils.addTextElement(printerNode, "type", Integer.toString(type));
		XmlUtils.addTextElement(printerNode, "title", title);
		XmlUtils.addTextElement(printerNode, "model", model);
		XmlUtils.addTextElement(printerNode, "description", description);
		XmlUtils.addTextElement(printerNode, "current_transport_type_name", transportTypeName);
		XmlUtils.addTextElement(printerNode, "owner.address", owner.address);
		XmlUtils.addTextElement(printerNode, "owner.city", owner.city);
		XmlUtils.addTextElement(printerNode, "owner.country", owner.country);
		XmlUtils.addTextElement(printerNode, "owner.email", owner.email);
		XmlUtils.addTextElement(printerNode, "owner.id", owner.id);
		XmlUtils.addTextElement(printerNode, "owner.login", owner.login);
		XmlUtils.addTextElement(printerNode, "owner.name", owner.name);
		XmlUtils.addTextElement(printerNode, "owner.nick", owner.nick);
		XmlUtils.addTextElement(printerNode, "owner.password", owner.password);
		XmlUtils.addTextElement(printerNode, "owner.phone", owner.phone);
		XmlUtils.addTextElement(printerNode, "owner.state", owner.state);
		XmlUtils.addTextElement(printerNode, "owner.zip", owner.zip);
		XmlUtils.addTextElement(printerNode, "drv_name", driverName);
		XmlUtils.addTextElement(printerNode, "drv_readable_name", driverReadableName);

		Element optionsNode = null;
		// options save
		Map<String, Pair<String, Boolean>> map;
		if (driver != null) {
			optionsNode = XmlUtils.addElement(printerNode, "options");
			// write the driver's option set of each mode
			for (ContextType mode : ContextType.values()) {
				PrintOptions options = driver.getParameters(mode);
				// Modes for which the driver has no parameter set get no element.
				if (options == null) continue;
				Element typeNode = XmlUtils.addElement(optionsNode, mode.name());
				for (PrinterOption2 option : options.getOptions()) {
					Document doc = typeNode.getOwnerDocument();
					// Option ids become element names, so each must be a valid XML name or
					// createElement throws a DOMException. Each option is cast to ChoiceParameter,
					// and its locked state is written as user_selected.
					Element element = doc.createElement(option.getId());
					element.setAttribute("user_selected", ((ChoiceParameter) option).isLocked() ? "true" : "false");
					element.appendChild(doc.createTextNode(((ChoiceParameter) option).getSelectedValue().getId()));
					typeNode.appendChild(element);
				}
			}
		} else if (this.options != null) {
			optionsNode = XmlUtils.addElement(printerNode, "options");
			// Save whole map with options for each mode
			for (ContextType mode : ContextType.values()) {
				map = this.options.get(mode);
				if (map != null) {
					// this.options could contain options for each mode
					Element typeNode = XmlUtils.addElement(optionsNode, mode.name());
					for (Map.Entry<String, Pair<String, Boolean>> entry : map.entrySet()) {
						Document doc = typeNode.getOwnerDocument();
						Element element = doc.createElement(entry.getKey());
						element.setAttribute("user_selected", entry.getValue().second ? "true" : "false");
						element.appendChild(doc.createTextNode(entry.getValue().first));
						typeNode.appendChild(element);
					}
				}
			}
		}

		// scanner options are saved only for SANE devices with a scanner set
		if (hasSaneDevice() && scanner != null) {
			// Each scanner option is written as an element named by its id, holding its current
			// value id, which the element constructor reads back into scanOptions.
			List<SaneListener> scanOptions = getScanOptionList();
			if (scanOptions != null) {
				Element scanOptionsNode = XmlUtils.addElement(printerNode, "scan_options");
				for (SaneListener scan : scanOptions) {
					XmlUtils.addTextElement(scanOptionsNode, ((SaneOption) scan).getId(), ((SaneOption) scan).getValue().getId());
				}
			}
		}

		// For types 6 and 7, only the first transport is written, so the list must not be empty or
		// get(0) throws.
		if (type == 6 || type == 7) {
			Connection connection = transports.get(0);
			// These three tags are what the element constructor reads back, and protocol is the
			// text it compares to choose the Connection class.
			XmlUtils.addTextElement(printerNode, "transport_type.id", connection.name);
			XmlUtils.addTextElement(printerNode, "transport_type.name", connection.protocol);
			XmlUtils.addTextElement(printerNode, "transport_type.connectionString", connection.uri);
		}
	}

	/**
	 * Reads a discovery element whose tags differ from the saved layout. A missing online
	 * attribute yields an empty string from getAttribute, so online becomes false, and the
	 * lowercase compare accepts True as well. Without an owner child the given defaultOwner object
	 * itself is used. capabilities is replaced by a new table holding every attribute of
	 * details/capabilities.
	 */
	public void loadFromXml(Account defaultOwner, Element printerNode) {

		ids.add(XmlUtils.getText(printerNode, "public-id"));
		online = "true".equals(printerNode.getAttribute("online").toLowerCase());
		description = XmlUtils.getText(printerNode, "location");
		title = XmlUtils.getText(printerNode, "title");
		model = XmlUtils.getText(printerNode, "model");

		Element ownerNode = XmlUtils.getChild(printerNode, "owner");
		if (ownerNode != null) {
			owner = new Account();
			owner.load(ownerNode);
		} else {
			owner = defaultOwner;
		}

		Element detailsNode = XmlUtils.getChild(printerNode, "details");
		capabilities = new Hashtable<String, String>();
		Element capabilitiesNode = XmlUtils.getChild(detailsNode, "capabilities");
		if (capabilitiesNode != null) {
			NamedNodeMap namedNodeMap = capabilitiesNode.getAttributes();
			for (int i = 0; i < namedNodeMap.getLength(); i++) {
				Node item = namedNodeMap.item(i);
				capabilities.put(item.getNodeName(), item.getNodeValue());
			}
		}
	}

	/**
	 * Appends at the end with no ordering, unlike the sorted insert in mergeFrom.
	 */
	public void addTransport(Connection connection) {
		transports.add(connection);
	}

	public void addSecondaryTransport(Connection connection) {
		secondaryTransports.add(connection);
	}

	public boolean hasDriver() {
		return driver != null;
	}

	@Override
	public String getReadableName() {
		return driverReadableName;
	}

	@Override
	public String getTransportTypeName() {
		return transportTypeName;
	}

	public void setTransportTypeName(String transportTypeName) {
		this.transportTypeName = transportTypeName;
	}

	/**
	 * Attaches the driver, hands it the owner's login and password, and takes its name and model,
	 * so owner must be set. For each context, an empty stored map is seeded from the driver's
	 * current selections and lock flags. Otherwise each stored value is pushed onto the driver
	 * option with the same id, when that value id is in the option's list. For example, {paper ->
	 * (A4, true)} with values A4 and Letter selects A4 as locked. Stored ids the driver lacks stay
	 * in the map untouched. Returns true only when a driver was given.
	 */
	public boolean applyOptionSet(PrinterDriver driver) {
		boolean driverSettingsFound = false;

		// if driver is set
		if (driver != null) {
			this.driver = driver;
			driver.setDriverInfo(owner.login, owner.password);
			// setting name and readable name
			driverName = driver.getName();
			driverReadableName = driver.getModel();

			// for each mode
			for (ContextType type : ContextType.values()) {
				// retrieving options
				List<PrinterOption2> options = driver.getParameters(type).getOptions();
				// and for each mode creating own map for options
				Map<String, Pair<String, Boolean>> map = this.options.get(type);
				if (map == null) {
					map = new HashMap<String, Pair<String, Boolean>>();
					this.options.put(type, map);
				}
				// add default values to map
				// if this map is empty
				if (map.isEmpty()) {
					// then iterate with all available options from driver
					for (PrinterOption2 option : options) {
						map.put(option.getId(), new Pair<String, Boolean>(((ChoiceParameter) option).getSelectedValue().getId(),
								((ChoiceParameter) option).isLocked()));
					}
				} else {
					// if this map contains some option settings
					// then test whether it is available in driver options
					// and if yes then parse new value to option
					for (PrinterOption2 option : options) {
						String key = option.getId();
						if (map.containsKey(key)) {
							for (ParameterValue value : option.getValuesList()) {
								if (value.getId().equals(map.get(key).first)) {
									try {
										((ChoiceParameter) option).setSelectedValue(value, map.get(key).second);
									} catch (Exception e) {
										PrinterManager.reportError(e);
									}
								}
							}
						}
					}
				}
			}
			driverSettingsFound = true;
		}

		return driverSettingsFound;
	}

	@Override
	public void connectTransport(final int number, final ProgressListener listener) {
		if (driver != null) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onStart();
						// An index out of range, or a stream that fails to open, lands in the
						// catch and ends as SETUP_ERROR with ERROR_TRANSPORT carrying the
						// exception message. Because this happens before setTransport, the driver
						// keeps its previous transport.
						Connection connection = transports.get(number);
						TransportBase transport = connection.createTransport();
						transport.openStream(true);
						transport.close();
						driver.setTransport(transport);
						transportTypeName = transports.get(number).getDisplayName();
						// The display name is recorded and persisted only after the probe
						// succeeded.
						MemoryManager.savePrinter(Printer.this);
						listener.onFinished(PrintResult.OK);
					} catch (Exception e) {
						e.printStackTrace();
						PrinterManager.reportError(e);
						PrintResult result = PrintResult.SETUP_ERROR;
						Result subcode = Result.ERROR_TRANSPORT;
						subcode.setMessage(e.getMessage());
						result.setDetail(subcode);
						listener.onFinished(result);
					}
				}
			})).start();
		}
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getOwnerName() {
		return owner.name;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public List<ConnectionSpec> getTransports() {
		// A fresh list, so callers cannot add or remove transports through it, though the
		// Connection objects themselves are shared.
		List<ConnectionSpec> list = new ArrayList<ConnectionSpec>();
		list.addAll(transports);
		return list;
	}

	public Set<String> getIds() {
		return ids;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test already rejects null.
		return obj != null && obj instanceof Printer && PrinterMatcher.isMatch(this, (Printer) obj);
	}

	/**
	 * Takes the host of the first primary transport. It falls back to the first secondary
	 * transport only when there are no primaries or that host came back null, and it returns null
	 * when both lists are empty.
	 */
	public String getPrimaryAddress() {
		String address = null;
		for (ConnectionSpec connectionSpec : getTransports()) {
			address = MemoryManager.extractHost(connectionSpec.getUri());
			break;
		}
		if (address == null) {
			for (ConnectionSpec connectionSpec : secondaryTransports) {
				address = MemoryManager.extractHost(connectionSpec.getUri());
				break;
			}
		}
		return address;
	}

	/**
	 * Type becomes 10 only when both lists are non-empty; otherwise type is left as it is.
	 */
	public void markCombined() {
		if (secondaryTransports.size() > 0 && transports.size() > 0) type = 10;
	}

	/**
	 * The argument must be a Printer, or the cast throws ClassCastException. Connections the other
	 * entry holds and this one lacks are inserted in comparator order, and its ids are added to
	 * this set. The result is true only when a connection was added; new ids alone leave it false
	 * and do not trigger markCombined.
	 */
	public boolean mergeFrom(com.torrofen.printservice.Printer2 anotherPrinter) {
		boolean modified = false;
		Printer another = (Printer) anotherPrinter;

		// A scanner-only entry with no print connections adopts the other entry's owner, title,
		// model and capabilities.
		if (hasSaneDevice() && transports.isEmpty()) {
			owner = another.owner;
			title = another.title;
			model = another.model;
			capabilities = another.capabilities;
		}

		// if new entry has Sane scanner 
		if (another.hasSaneDevice()) {

			// add second transport...
			for (Connection connectionSpec : another.secondaryTransports) {
				//check if it doesn't exist in current printer conns  
				if (!secondaryTransports.contains(connectionSpec)) {
					//and set scanner for merging printer
					setScanner(another.scanner);
					// add it into list of secondary transports
					Comparator<Connection> comparator = new ConnectionComparator();
					// A negative result gives insertion point -i - 1. For example, adding b to [a,
					// c] returns -2, so b goes to index 1. A non-negative result means an element
					// with the same order but not equal already exists, and the new one goes just
					// before it.
					int i = Collections.binarySearch(secondaryTransports, connectionSpec, comparator);
					if (i < 0) {
						secondaryTransports.add(-i - 1, connectionSpec);
						modified = true;
					} else {
						secondaryTransports.add(i, connectionSpec);
						modified = true;
					}
				}
			}
		}
			// and merge the other printer's transports, whether or not it also holds a scanner
			for (ConnectionSpec connectionSpec : another.getTransports()) {
				// if this printer transports doesn't contains this new transport
				if (!transports.contains(connectionSpec)) {
					// then add this transport to printer transports
					Comparator<Connection> comparator = new ConnectionComparator();
					int i = Collections.binarySearch(transports, (Connection)connectionSpec, comparator);
					if (i < 0) {
						transports.add(-i - 1, (Connection)connectionSpec);
						modified = true;
					} else {
						transports.add(i, (Connection)connectionSpec);
						modified = true;
					}
                }
			}
		for (String anotherId : another.ids) {
			ids.add(anotherId);
		}
		// applyScanOptions dereferences the scanner, which this check guards.
		if (another.hasSaneDevice() && scanner != null) {
			applyScanOptions();
		}
		if (modified) markCombined();
		return modified;
	}

	@Override
	public void submitPrintJob(String jobId, Vector<PrintPage> pages, int copies, PrintProgressListener listener) {

		Hashtable<String, String> requirements = new Hashtable<String, String>();
		String reqRemote = isLocal() ? "print_local" : "print_remote";
		for (String id : ids) {
			reqRemote = (id.endsWith("cloudprint.google.")) ? "print_cloud" : reqRemote;
		}
		if (reqRemote.startsWith("print_local")) {
			for (int i = 0; i < transports.size(); i++) {
				int schemeEnd = transports.get(i).uri.indexOf("://");
				if (schemeEnd > 0) {
					requirements.put(transports.get(i).protocol, transports.get(i).uri.substring(0, schemeEnd));
				}
			}
		}

		// Returns before printing starts, and the outcome reaches the listener from the pool
		// thread.
		executor.executeJob(driver, pages, copies, listener);
	}

	@Override
	public void setContextType(ContextType type) {
		// if driver is set
		if (driver != null) {
			driver.setMode(type);
		}
	}

	private boolean isLocal() {
		for (String id : ids) {
			if (id.endsWith(".local.") || id.startsWith("smb://")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public PageSetup getParameterGroup() {
		// Needs a driver; unlike getOptionItems, there is no fallback here.
		return driver.getParameters();
	}

	public PrintOptions getParameterSet(ContextType mode) {
		return driver.getParameters(mode);
	}

	@Override
	public void setResolutionFor(int w, int h, ContextType mode) {
		if (driver != null) {
			this.driver.configure(w, h, mode);
		}
	}

	@Override
	public List<PrinterOption2> getOptionItems() {
		// Gives an empty list rather than null when there is no driver.
		return driver != null ? driver.getParameters().getOptions() : new ArrayList<PrinterOption2>();
	}

	@Override
	public List<ParameterValue> getOptionValues(PrinterOption2 optionItem) {
		return optionItem.getValuesList();
	}

	@Override
	public boolean setOptionValue(PrinterOption2 optionItem, ParameterValue optionValue) {
		try {
			boolean ok = ((ChoiceParameter) optionItem).setSelectedValue(optionValue, true);
			if (driver != null) {
				options.get(driver.getMode()).put(optionItem.getId(), new Pair<String, Boolean>(optionValue.getId(), true));
				if (driver.getMode() == ContextType.IMAGES) {
					((ImagesOptions) driver.getParameters()).applyPhotoRule(optionItem, optionValue);
				}
				MemoryManager.savePrinter(this);
			}
			return ok;
		} catch (Exception e) {
			PrinterManager.reportError(e);
			throw e;
		}
	}

	@Override
	public ParameterValue getOptionValue(PrinterOption2 optionItem) {
		// Uses exact class equality, so only a plain SaneOption takes the first branch and
		// everything else is cast to ChoiceParameter.
		return optionItem.getClass().equals(SaneOption.class) ? ((SaneOption) optionItem).getValue() : ((ChoiceParameter) optionItem)
				.getSelectedValue();
	}

	/**
	 * Like loadFromXml, but the id is public-id@host, so public-id abc on host h gives abc@h,
	 * which is returned. online needs exactly True, and a missing owner child leaves the current
	 * owner as it is.
	 */
	public String parseScannerXml(Element printerNode, String host) {

		String id = XmlUtils.getText(printerNode, "public-id") + "@" + host;
		ids.add(id);
		online = "True".equals(printerNode.getAttribute("online"));
		description = XmlUtils.getText(printerNode, "location");
		title = XmlUtils.getText(printerNode, "title");
		model = XmlUtils.getText(printerNode, "model");

		Element ownerNode = XmlUtils.getChild(printerNode, "owner");
		if (ownerNode != null) {
			owner = new Account();
			owner.load(ownerNode);
		}

		Element detailsNode = XmlUtils.getChild(printerNode, "details");
		capabilities = new Hashtable<String, String>();
		Element capabilitiesNode = XmlUtils.getChild(detailsNode, "capabilities");
		if (capabilitiesNode != null) {
			NamedNodeMap namedNodeMap = capabilitiesNode.getAttributes();
			for (int i = 0; i < namedNodeMap.getLength(); i++) {
				Node item = namedNodeMap.item(i);
				capabilities.put(item.getNodeName(), item.getNodeValue());
			}
		}
		return id;
	}

	public String getScannerName() {
		return scanner.getDeviceName();
	}

	public String getScannerVendor() {
		return scanner.getDeviceModel();
	}

	/**
	 * Drops everything from the last colon on, so x:y:1234 becomes x:y. With no colon, or with one
	 * only at index 0, the whole string is returned.
	 */
	public String getScannerAddress() {
		String connectionString = scanner.getConnectionString();
		int i = connectionString.lastIndexOf(':');
		if (i > 0) {
			return connectionString.substring(0, i);
		}
		return connectionString;
	}

	/**
	 * Without a driver the call has no effect.
	 */
	public void setDriverOption(int type, int optionNumber, int value) {
		if (driver != null) {
			driver.setDriverOption(type, optionNumber, value);
		}
	}

	/**
	 * Unbounded, so submitted jobs wait in order and are never rejected for lack of room.
	 */
	private static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Static and limited to one thread, so jobs from every Printer instance run one at a time.
	 */
	private static final PrintJobExecutor executor = new PrintJobExecutor(1, 1, 600, TimeUnit.SECONDS, workQueue);

	static class PrintJobExecutor extends ThreadPoolExecutor {

		public PrintJobExecutor(int poolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit,
				BlockingQueue<Runnable> queue) {
			super(poolSize, maxPoolSize, keepAliveTime, timeUnit, queue);
		}

		/**
		 * The anonymous Thread is only used as a Runnable on the pool's worker and is never
		 * started itself. An empty page list does nothing and never calls the listener. An exception
		 * (no driver, or a driver that throws) is reported and ends the job with an internal error.
		 */
		public void executeJob(final PrinterDriver drv, final Vector<PrintPage> pages, final int copies, final PrintProgressListener listener) {
			execute(new Thread() {

				@Override
				public void run() {
					try {
						if (pages.size() > 0) {
							drv.checkPrintAllowed(pages, copies, listener);
						}
					} catch (Exception e) {
						PrinterManager.reportError(e);
						e.printStackTrace();
						PrintResult result = PrintResult.PRINTING_ERROR;
						Result error = Result.ERROR_INTERNAL;
						error.setMessage(e.getMessage());
						result.setDetail(error);
						listener.onFinish(result, pages.size(), 0);
					}
				}
			});

		}
	}

	/**
	 * Passes the name array unchanged; the single-name overloads above wrap one name into such an
	 * array.
	 */
	public boolean startPreviewScan(ScanListener listener, String[] docNames, int dpi, int color, boolean background) {
		return scanner.startPreviewScan(listener, docNames, dpi, color, background);
	}

	public boolean startScan(ScanListener listener, String[] docNames, int dpi, int color, boolean background) {
		return scanner.startScan(listener, docNames, dpi, color, background);
	}

}
