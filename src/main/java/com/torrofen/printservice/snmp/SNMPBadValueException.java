package com.torrofen.printservice.snmp;

/**
 * Thrown when a value cannot be encoded or a received message is not valid BER/SNMPv1.
 */
public class SNMPBadValueException extends Exception {

	public SNMPBadValueException(String message) {
		super(message);
	}

}
