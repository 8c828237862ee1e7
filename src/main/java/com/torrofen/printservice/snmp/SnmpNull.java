package com.torrofen.printservice.snmp;

public class SnmpNull extends SnmpObject {

	@Override
	public byte[] encode() {
		return BerCodec.encode(BerCodec.NULL, new byte[0]);
	}

	@Override
	public String toString() {
		return "";
	}

}
