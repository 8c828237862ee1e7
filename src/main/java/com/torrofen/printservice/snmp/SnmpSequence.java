package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * SEQUENCE of SNMP values.
 */
public class SnmpSequence extends SnmpObject {

	private final Vector<SnmpObject> items = new Vector<SnmpObject>();

	public SnmpSequence() {
	}

	SnmpSequence(byte[] content) throws SNMPBadValueException {
		int offset = 0;
		while (offset < content.length) {
			BerCodec.Tlv tlv = BerCodec.decode(content, offset);
			items.add(BerCodec.toObject(tlv));
			offset = tlv.end;
		}
	}

	public void add(SnmpObject item) {
		items.add(item);
	}

	public SnmpObject get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	protected byte[] encodeItems() throws SNMPBadValueException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SnmpObject item : items) {
			byte[] encoded = item.encode();
			out.write(encoded, 0, encoded.length);
		}
		return out.toByteArray();
	}

	@Override
	public byte[] encode() throws SNMPBadValueException {
		return BerCodec.encode(BerCodec.SEQUENCE, encodeItems());
	}

}
