package com.torrofen.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Part of the stand-in printer (a device): announces its services over mDNS/DNS-SD on loopback
 * (jmdns does the protocol): _ipp._tcp, _printer._tcp, _pdl-datastream._tcp and _canon-bjnp1._tcp
 * for the ports it is given, with the TXT keys printers send (rp, ty, usb_MFG, usb_MDL, usb_CMD).
 */
public class MdnsResponder implements Closeable {

	private final JmDNS jmdns;

	/**
	 * @param ports protocol ("raw", "lpd", "ipp", "bjnp") to port
	 */
	public MdnsResponder(String instanceName, String deviceId, Map<String, Integer> ports) throws IOException {
		jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), "standin");
		for (Map.Entry<String, Integer> e : ports.entrySet()) {
			Map<String, String> txt = new HashMap<String, String>();
			for (String part : deviceId.split(";")) {
				String[] kv = part.split(":", 2);
				if (kv.length == 2 && (kv[0].equals("MFG") || kv[0].equals("MDL") || kv[0].equals("CMD"))) {
					txt.put("usb_" + kv[0], kv[1]);
				}
			}
			txt.put("ty", txt.get("usb_MFG") + " " + txt.get("usb_MDL"));
			String type;
			if (e.getKey().equals("ipp")) {
				type = "_ipp._tcp.local.";
				txt.put("rp", "ipp/print");
			} else if (e.getKey().equals("lpd")) {
				type = "_printer._tcp.local.";
				txt.put("rp", "queue");
			} else if (e.getKey().equals("bjnp")) {
				type = "_canon-bjnp1._tcp.local.";
			} else {
				type = "_pdl-datastream._tcp.local.";
			}
			jmdns.registerService(ServiceInfo.create(type, instanceName, e.getValue(), 0, 0, txt));
		}
	}

	/** Withdraws the services; jmdns's goodbyes take seconds, so they are sent in the background. */
	@Override
	public void close() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					jmdns.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "MdnsResponderClose").start();
	}

}
