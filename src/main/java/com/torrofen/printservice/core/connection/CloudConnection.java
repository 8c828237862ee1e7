/*
 * Holds what a cloud-printing transport needs: an account string, the SharedPreferences it is
 * given and an autoSave flag. Each createTransport call builds a fresh TransportCloudPrint from
 * these plus the name and uri.
 */
package com.torrofen.printservice.core.connection;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportCloudPrint;

public class CloudConnection extends Connection {
	
	private String cloudAccount;
	private SharedPreferences preferences;
	private boolean autoSave;
	
	public CloudConnection(String name, String uri, String cloudAccount, SharedPreferences prefs, boolean autoSave) {
		super(name, uri);
		protocol = "cloud";
		this.cloudAccount = cloudAccount;
		preferences = prefs;
		this.autoSave = autoSave;
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportCloudPrint(name, uri, cloudAccount, preferences, autoSave);
	}

}
