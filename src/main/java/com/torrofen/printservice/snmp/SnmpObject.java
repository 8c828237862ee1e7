package com.torrofen.printservice.snmp;

/**
 * Base of the SNMP values: each one encodes itself as a BER TLV.
 */
public abstract class SnmpObject {

	public abstract byte[] encode() throws SNMPBadValueException;

}
