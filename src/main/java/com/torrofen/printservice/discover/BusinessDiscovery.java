package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.BusinessListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.connection.BusinessConnection;
import com.torrofen.printservice.log.Account;
import com.torrofen.printservice.log.ServerClient;
import com.torrofen.printservice.log.SoapRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the printers of a business print server (type 8). The server speaks SOAP: GetPrinters
 * logs the user in and answers the session token and each printer with its details; a full
 * discovery first registers the workstation (RegisterClient) and hands its answer on. The server
 * URL is kept in serverUrl, where the business driver sends its jobs.
 */
public class BusinessDiscovery extends DiscoverThread {

	public static String serverUrl;

	private final BusinessListener callback;
	private final String appId;
	private final String username;
	private final String password;
	private final boolean useSSL;
	private boolean silent;
	private Map<String, String> registration;

	public BusinessDiscovery(Context context, int timeout, String serverUrl, boolean useSSL, BusinessListener callback) {
		this(context, timeout, null, null, null, null, serverUrl, useSSL, callback);
	}

	public BusinessDiscovery(Context context, int timeout, SharedPreferences prefs, String appId, String username, String password,
			String serverUrl, boolean useSSL, BusinessListener callback) {
		super(context, timeout, "business", null);
		this.callback = callback;
		this.appId = appId;
		this.username = username;
		this.password = password;
		this.useSSL = useSSL;
		// a bare host name gets the scheme the SSL choice asks for
		BusinessDiscovery.serverUrl = serverUrl != null && serverUrl.indexOf("://") < 0 ? (useSSL ? "https://" : "http://") + serverUrl : serverUrl;
	}

	public BusinessDiscovery(Context context, int timeout, SharedPreferences prefs, String appId, String username, String password,
			String serverUrl, boolean useSSL, String workgroup, String workstationId, String driverInfoSender, String locale,
			String encodingId, String smbId, String driverDir, String modelId, String options, BusinessListener callback, boolean silent) {
		this(context, timeout, prefs, appId, username, password, serverUrl, useSSL, callback);
		registration = new HashMap<String, String>();
		registration.put("workgroup", workgroup);
		registration.put("workstation-id", workstationId);
		registration.put("driver-info-sender", driverInfoSender);
		registration.put("locale", locale);
		registration.put("encoding-id", encodingId);
		registration.put("smb-id", smbId);
		registration.put("driver-dir", driverDir);
		registration.put("model-id", modelId);
		registration.put("options", options);
		this.silent = silent;
	}

	private SoapRequest call(ServerClient client, String method, Map<String, String> values) throws Exception {
		SoapRequest request = new SoapRequest(method, "Param", "data");
		Element root = request.getRoot();
		XmlUtils.addTextElement(root, "application", appId);
		XmlUtils.addTextElement(root, "login", username);
		XmlUtils.addTextElement(root, "password", password);
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				XmlUtils.addTextElement(root, e.getKey(), e.getValue());
			}
		}
		return client.send(request);
	}

	@Override
	public void run() {
		super.run();
		PrintResult result = PrintResult.OK;
		try {
			new URL(serverUrl);
			ServerClient client = new ServerClient(serverUrl, "PS4Android 10.6.7", null);
			if (registration != null) {
				Element root = call(client, "RegisterClient", registration).getRoot();
				Map<String, String> values = new HashMap<String, String>();
				NodeList children = root.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
						values.put(children.item(i).getNodeName(), children.item(i).getTextContent());
					}
				}
				callback.onResults(values);
			}
			Element root = call(client, "GetPrinters", null).getRoot();
			String message = XmlUtils.getText(root, "message");
			if (message != null && !silent) {
				callback.onMessage(message);
			}
			if (!"true".equals(root.getAttribute("success"))) {
				result = PrintResult.DISCOVER_ERROR;
				Result detail = Result.ERROR_UNAUTHORIZED;
				detail.setMessage(message);
				result.setDetail(detail);
			} else {
				String token = XmlUtils.getText(root, "token");
				List<Printer2> printers = new ArrayList<Printer2>();
				NodeList list = root.getElementsByTagName("printer");
				for (int i = 0; i < list.getLength(); i++) {
					Element e = (Element) list.item(i);
					String name = XmlUtils.getText(e, "name");
					Printer printer = new Printer(8);
					printer.ids.add(name);
					printer.title = XmlUtils.getText(e, "title") != null ? XmlUtils.getText(e, "title") : name;
					printer.model = XmlUtils.getText(e, "model");
					printer.description = XmlUtils.getText(e, "description");
					printer.owner = new Account();
					printer.owner.name = username;
					printer.online = true;
					printer.addTransport(new BusinessConnection(name, serverUrl, useSSL, username, token, e));
					printers.add(printer);
				}
				callback.onPrintersUpdated(printers);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrinterManager.reportError(e);
			result = PrintResult.DISCOVER_ERROR;
			Result detail = Result.ERROR_BUSINESS_PRINTERS;
			detail.setMessage(e.getMessage());
			result.setDetail(detail);
		}
		callback.onFinished(result);
	}

}
