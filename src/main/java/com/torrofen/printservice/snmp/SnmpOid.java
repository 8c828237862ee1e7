package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;

/**
 * OBJECT IDENTIFIER in dotted form, e.g. "1.3.6.1.2.1.1.5.0".
 */
public class SnmpOid extends SnmpObject {

	private final long[] arcs;

	public SnmpOid(String oid) throws SNMPBadValueException {
		String[] parts = oid.split("\\.");
		if (parts.length < 2) {
			throw new SNMPBadValueException("Bad OID " + oid);
		}
		arcs = new long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				arcs[i] = Long.parseLong(parts[i]);
				if (arcs[i] < 0) {
					throw new SNMPBadValueException("Bad OID " + oid);
				}
			}
		} catch (NumberFormatException e) {
			throw new SNMPBadValueException("Bad OID " + oid);
		}
		if (arcs[0] > 2 || (arcs[0] < 2 && arcs[1] >= 40)) {
			throw new SNMPBadValueException("Bad OID " + oid);
		}
	}

	SnmpOid(byte[] content) throws SNMPBadValueException {
		if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
			throw new SNMPBadValueException("Bad OID encoding");
		}
		long[] values = new long[content.length + 1];
		int count = 0;
		long value = 0;
		for (byte b : content) {
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				if (count == 0) {
					long first = Math.min(value / 40, 2);
					values[count++] = first;
					values[count++] = value - first * 40;
				} else {
					values[count++] = value;
				}
				value = 0;
			}
		}
		arcs = new long[count];
		System.arraycopy(values, 0, arcs, 0, count);
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, arcs[0] * 40 + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			writeArc(out, arcs[i]);
		}
		return BerCodec.encode(BerCodec.OID, out.toByteArray());
	}

	private static void writeArc(ByteArrayOutputStream out, long value) {
		byte[] groups = new byte[10];
		int n = 0;
		do {
			groups[n++] = (byte) (value & 0x7f);
			value >>>= 7;
		} while (value != 0);
		while (n-- > 0) {
			out.write(groups[n] | (n > 0 ? 0x80 : 0));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arcs.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(arcs[i]);
		}
		return sb.toString();
	}

}
