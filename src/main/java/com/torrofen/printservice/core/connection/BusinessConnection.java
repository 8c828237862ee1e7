/*
 * Holds the settings for an HTTP printer labelled "business": an account name, an account token,
 * an XML configuration element and a secure flag. Each createTransport call passes all of them,
 * together with name and uri, to a new TransportHttp.
 */
package com.torrofen.printservice.core.connection;

import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.TransportHttp;

import org.w3c.dom.Element;

public class BusinessConnection extends Connection {
	
	private String accountName;
	private String accountToken;
	private Element configElement;
	private boolean secure;
	
	public BusinessConnection(String name, String uri, boolean secure, String accountName, String accountToken, Element configElement) {
		super(name, uri);
		protocol = "business";
		this.accountName = accountName;
		this.accountToken = accountToken;
		this.configElement = configElement;
		this.secure = secure;
	}
	
	@Override
	public TransportBase createTransport() {
		return new TransportHttp(name, uri, secure, accountName, accountToken, configElement);
	}

}
