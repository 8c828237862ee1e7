package com.torrofen.printservice.snmp;

import java.math.BigInteger;

/**
 * INTEGER (signed) and the unsigned application integers (Counter, Gauge, TimeTicks).
 */
public class SnmpInteger extends SnmpObject {

	private final byte tag;
	private final long value;

	public SnmpInteger(long value) {
		this.tag = BerCodec.INTEGER;
		this.value = value;
	}

	SnmpInteger(byte tag, byte[] content) throws SNMPBadValueException {
		if (content.length == 0 || content.length > 8) {
			throw new SNMPBadValueException("Bad integer length " + content.length);
		}
		this.tag = tag;
		BigInteger number = tag == BerCodec.INTEGER ? new BigInteger(content) : new BigInteger(1, content);
		this.value = number.longValue();
	}

	public long getValue() {
		return value;
	}

	@Override
	public byte[] encode() {
		return BerCodec.encode(tag, BigInteger.valueOf(value).toByteArray());
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

}
