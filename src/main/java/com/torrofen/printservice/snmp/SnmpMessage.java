package com.torrofen.printservice.snmp;

import java.nio.charset.StandardCharsets;

/**
 * SNMP message: SEQUENCE { version, community, PDU }.
 */
public class SnmpMessage extends SnmpObject {

	private final int version;
	private final String community;
	private final SnmpPdu pdu;

	public SnmpMessage(int version, String community, SnmpPdu pdu) {
		this.version = version;
		this.community = community;
		this.pdu = pdu;
	}

	/** Reads a message from the content of its outer SEQUENCE. */
	public SnmpMessage(byte[] content) throws SNMPBadValueException {
		SnmpSequence fields = new SnmpSequence(content);
		if (fields.size() != 3 || !(fields.get(0) instanceof SnmpInteger) || !(fields.get(1) instanceof SnmpOctetString)
				|| !(fields.get(2) instanceof SnmpPdu)) {
			throw new SNMPBadValueException("Bad SNMP message");
		}
		version = (int) ((SnmpInteger) fields.get(0)).getValue();
		community = fields.get(1).toString();
		pdu = (SnmpPdu) fields.get(2);
	}

	public String getCommunity() {
		return community;
	}

	public SnmpPdu getPdu() {
		return pdu;
	}

	@Override
	public byte[] encode() throws SNMPBadValueException {
		SnmpSequence fields = new SnmpSequence();
		fields.add(new SnmpInteger(version));
		fields.add(new SnmpOctetString(BerCodec.OCTET_STRING, community.getBytes(StandardCharsets.UTF_8)));
		fields.add(pdu);
		return fields.encode();
	}

}
