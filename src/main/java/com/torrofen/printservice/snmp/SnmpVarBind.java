package com.torrofen.printservice.snmp;

/**
 * One variable binding: the SEQUENCE of an OID and its value.
 */
public class SnmpVarBind extends SnmpSequence {

	public SnmpVarBind(SnmpOid oid, SnmpObject value) {
		add(oid);
		add(value);
	}

}
