package com.torrofen.printservice.snmp;

/**
 * SNMPv1 PDU: request id, error status, error index and the variable bindings. The type is the
 * context tag (0xA0 GetRequest, 0xA1 GetNextRequest, 0xA2 GetResponse, 0xA3 SetRequest).
 */
public class SnmpPdu extends SnmpObject {

	private final byte type;
	private final int requestId;
	private final int errorStatus;
	private final int errorIndex;
	private final SnmpSequence varBinds;

	public SnmpPdu(byte type, int requestId, int errorStatus, int errorIndex, SnmpSequence varBinds) {
		this.type = type;
		this.requestId = requestId;
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
		this.varBinds = varBinds;
	}

	SnmpPdu(byte type, byte[] content) throws SNMPBadValueException {
		SnmpSequence fields = new SnmpSequence(content);
		if (fields.size() != 4 || !(fields.get(0) instanceof SnmpInteger) || !(fields.get(1) instanceof SnmpInteger)
				|| !(fields.get(2) instanceof SnmpInteger) || !(fields.get(3) instanceof SnmpSequence)) {
			throw new SNMPBadValueException("Bad PDU");
		}
		this.type = type;
		this.requestId = (int) ((SnmpInteger) fields.get(0)).getValue();
		this.errorStatus = (int) ((SnmpInteger) fields.get(1)).getValue();
		this.errorIndex = (int) ((SnmpInteger) fields.get(2)).getValue();
		this.varBinds = (SnmpSequence) fields.get(3);
	}

	public byte getType() {
		return type;
	}

	public int getRequestId() {
		return requestId;
	}

	public SnmpSequence getVarBinds() {
		return varBinds;
	}

	@Override
	public byte[] encode() throws SNMPBadValueException {
		SnmpSequence fields = new SnmpSequence();
		fields.add(new SnmpInteger(requestId));
		fields.add(new SnmpInteger(errorStatus));
		fields.add(new SnmpInteger(errorIndex));
		fields.add(varBinds);
		return BerCodec.encode(type, fields.encodeItems());
	}

}
