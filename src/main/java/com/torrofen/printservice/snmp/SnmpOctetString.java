package com.torrofen.printservice.snmp;

import java.nio.charset.StandardCharsets;

/**
 * OCTET STRING, read as text; also holds values of tags this codec does not interpret.
 */
public class SnmpOctetString extends SnmpObject {

	private final byte tag;
	private final byte[] data;

	public SnmpOctetString(String value) {
		this(BerCodec.OCTET_STRING, value.getBytes(StandardCharsets.UTF_8));
	}

	SnmpOctetString(byte tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	@Override
	public byte[] encode() {
		return BerCodec.encode(tag, data);
	}

	@Override
	public String toString() {
		return new String(data, StandardCharsets.UTF_8);
	}

}
