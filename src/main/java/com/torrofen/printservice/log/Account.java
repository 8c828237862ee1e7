package com.torrofen.printservice.log;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Element;

/**
 * The owner of a printer: the person or service that shares it, with the login used for it.
 */
public class Account {

	public String id;
	public String name;
	public String nick;
	public String email;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String login;
	public String password;
	public String internal;

	/**
	 * Reads the owner element's children of the same names as the fields.
	 */
	public void load(Element ownerElement) {
		id = XmlUtils.getText(ownerElement, "id");
		name = XmlUtils.getText(ownerElement, "name");
		nick = XmlUtils.getText(ownerElement, "nick");
		email = XmlUtils.getText(ownerElement, "email");
		phone = XmlUtils.getText(ownerElement, "phone");
		address = XmlUtils.getText(ownerElement, "address");
		city = XmlUtils.getText(ownerElement, "city");
		state = XmlUtils.getText(ownerElement, "state");
		zip = XmlUtils.getText(ownerElement, "zip");
		country = XmlUtils.getText(ownerElement, "country");
		login = XmlUtils.getText(ownerElement, "login");
		password = XmlUtils.getText(ownerElement, "password");
	}

}
