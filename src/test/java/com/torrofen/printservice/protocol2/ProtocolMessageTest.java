package com.torrofen.printservice.protocol2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ProtocolMessageTest {

	@Test
	public void requestEncodesAndReadsBackItsSections() {
		ProtocolMessage request = new ProtocolMessage((short) 0x0002);
		request.operationAttributes.add(new ProtocolField((byte) 0x47, "attributes-charset", "utf-8"));
		request.operationAttributes.add(new ProtocolField((byte) 0x45, "printer-uri", "ipp://127.0.0.1:631/ipp"));
		request.jobAttributes.add(new ProtocolField((byte) 0x42, "job-name", "page"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeTo(out);
		byte[] bytes = out.toByteArray();
		assertEquals(0x01, bytes[0]);
		assertEquals(0x01, bytes[1]);
		assertEquals(0x02, bytes[3]);
		assertEquals(0x03, bytes[bytes.length - 1]);

		ProtocolMessage read = new ProtocolMessage();
		read.readFrom(new ByteArrayInputStream(bytes));
		assertEquals(request.type, read.type);
		assertEquals(request.serial, read.serial);
		assertEquals(2, read.operationAttributes.size());
		assertEquals(1, read.jobAttributes.size());
		assertEquals(0, read.printerAttributes.size());
		assertArrayEquals("printer-uri".getBytes(), read.operationAttributes.get(1).nameBytes);
		assertArrayEquals("page".getBytes(), read.jobAttributes.get(0).valueBytes);
	}

	@Test
	public void unknownSectionFieldsAreSkippedAndSerialsCountUp() {
		byte[] bytes = {0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07,
				0x06, 0x41, 0x00, 0x01, 'a', 0x00, 0x01, 'b',
				0x04, 0x41, 0x00, 0x01, 'c', 0x00, 0x01, 'd', 0x03};
		ProtocolMessage read = new ProtocolMessage();
		read.readFrom(new ByteArrayInputStream(bytes));
		assertEquals(7, read.serial);
		assertEquals(0, read.operationAttributes.size());
		assertEquals(1, read.printerAttributes.size());
		assertArrayEquals("d".getBytes(), read.printerAttributes.get(0).valueBytes);
		assertNotEquals(new ProtocolMessage((short) 1).serial, new ProtocolMessage((short) 1).serial);
	}
}
