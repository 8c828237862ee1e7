package com.torrofen.printservice.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SnmpCodecTest {

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void encodesGetRequestAsSnmpV1() throws Exception {
		SnmpSequence varBinds = new SnmpSequence();
		varBinds.add(new SnmpVarBind(new SnmpOid("1.3.6.1.2.1.1.5.0"), new SnmpNull()));
		byte[] encoded = new SnmpMessage(0, "public", new SnmpPdu((byte) -96, 1, 0, 0, varBinds)).encode();
		assertArrayEquals(bytes(0x30, 0x26, 0x02, 0x01, 0x00, 0x04, 0x06, 'p', 'u', 'b', 'l', 'i', 'c',
				0xa0, 0x19, 0x02, 0x01, 0x01, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00,
				0x30, 0x0e, 0x30, 0x0c, 0x06, 0x08, 0x2b, 0x06, 0x01, 0x02, 0x01, 0x01, 0x05, 0x00, 0x05, 0x00), encoded);
	}

	@Test
	public void decodesGetResponseWithLongValue() throws Exception {
		// varbind: OID 1.3.6.1.4.1.2699.1.2.1.1.2.0 (arc 2699 takes two bytes) and a 200-byte string
		ByteArrayOutputStream vb = new ByteArrayOutputStream();
		vb.write(bytes(0x06, 0x0d, 0x2b, 0x06, 0x01, 0x04, 0x01, 0x95, 0x0b, 0x01, 0x02, 0x01, 0x01, 0x02, 0x00));
		vb.write(bytes(0x04, 0x81, 200));
		for (int i = 0; i < 200; i++) vb.write('a' + i % 26);
		byte[] varBind = BerCodec.encode((byte) 0x30, vb.toByteArray());
		byte[] list = BerCodec.encode((byte) 0x30, varBind);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(bytes(0x02, 0x02, 0x01, 0x2c, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00));
		pdu.write(list);
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.write(bytes(0x02, 0x01, 0x00, 0x04, 0x06, 'p', 'u', 'b', 'l', 'i', 'c'));
		msg.write(BerCodec.encode((byte) 0xa2, pdu.toByteArray()));
		byte[] packet = new byte[2048];
		byte[] data = BerCodec.encode((byte) 0x30, msg.toByteArray());
		System.arraycopy(data, 0, packet, 0, data.length);

		SnmpPdu decoded = new SnmpMessage(BerCodec.decode(packet, 0).content).getPdu();
		assertEquals(300, decoded.getRequestId());
		SnmpSequence binding = (SnmpSequence) decoded.getVarBinds().get(0);
		assertEquals("1.3.6.1.4.1.2699.1.2.1.1.2.0", binding.get(0).toString());
		assertEquals(200, binding.get(1).toString().length());
		assertEquals("abc", binding.get(1).toString().substring(0, 3));
		// the decoded message encodes back to the same bytes
		assertArrayEquals(data, new SnmpMessage(0, "public", decoded).encode());
	}

	@Test
	public void rejectsMalformedInput() throws Exception {
		byte[][] bad = {
				bytes(0x30),                               // header cut short
				bytes(0x30, 0x05, 0x02, 0x01),             // length beyond the data
				bytes(0x30, 0x03, 0x02, 0x01, 0x00),       // message without community and PDU
		};
		for (byte[] b : bad) {
			try {
				new SnmpMessage(BerCodec.decode(b, 0).content);
				fail("accepted " + b.length + " bytes");
			} catch (SNMPBadValueException expected) {
			}
		}
		for (String oid : new String[] { "1", "1.3.x", "3.1" }) {
			try {
				new SnmpOid(oid);
				fail("accepted OID " + oid);
			} catch (SNMPBadValueException expected) {
			}
		}
	}

}
