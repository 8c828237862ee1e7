package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * BER (X.690) tag-length-value reading and writing, as far as SNMPv1 needs it.
 */
public class BerCodec {

	public static final byte INTEGER = 0x02;
	public static final byte OCTET_STRING = 0x04;
	public static final byte NULL = 0x05;
	public static final byte OID = 0x06;
	public static final byte SEQUENCE = 0x30;

	/** One decoded TLV: its tag, its content bytes and the offset just after it. */
	public static class Tlv {
		public byte tag;
		public byte[] content;
		public int end;
	}

	public static Tlv decode(byte[] data, int offset) throws SNMPBadValueException {
		if (offset + 2 > data.length) {
			throw new SNMPBadValueException("Truncated BER header");
		}
		Tlv tlv = new Tlv();
		tlv.tag = data[offset++];
		int length = data[offset++] & 0xff;
		if ((length & 0x80) != 0) {
			int count = length & 0x7f;
			if (count == 0 || count > 4 || offset + count > data.length) {
				throw new SNMPBadValueException("Bad BER length");
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | (data[offset++] & 0xff);
			}
		}
		if (length < 0 || length > data.length - offset) {
			throw new SNMPBadValueException("BER length beyond data");
		}
		tlv.content = Arrays.copyOfRange(data, offset, offset + length);
		tlv.end = offset + length;
		return tlv;
	}

	public static byte[] encode(byte tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--) {
				out.write(length >> (8 * i));
			}
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	/** Builds the value a TLV holds; tags SNMPv1 does not define are kept as octets. */
	static SnmpObject toObject(Tlv tlv) throws SNMPBadValueException {
		switch (tlv.tag) {
		case INTEGER:
		case 0x41: // Counter
		case 0x42: // Gauge
		case 0x43: // TimeTicks
			return new SnmpInteger(tlv.tag, tlv.content);
		case NULL:
			return new SnmpNull();
		case OID:
			return new SnmpOid(tlv.content);
		case SEQUENCE:
			return new SnmpSequence(tlv.content);
		default:
			if ((tlv.tag & 0xe0) == 0xa0) {
				return new SnmpPdu(tlv.tag, tlv.content);
			}
			return new SnmpOctetString(tlv.tag, tlv.content);
		}
	}

}
