/*
 * Encodes and decodes one message: a header of version, type and serial, then fields grouped into
 * attribute sections, each opened by a section byte and the whole ended by byte 0x03. The typed
 * constructor builds an outgoing message with its own serial, while the package-private
 * no-argument constructor leaves everything unset for readFrom to fill. writeTo and readFrom
 * mirror each other byte for byte, and both rethrow stream failures unchecked.
 */
package com.torrofen.printservice.protocol2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ProtocolMessage {
	
	public short version;
	public short type;
	public int serial;
	
	public Vector<ProtocolField> operationAttributes;
	public Vector<ProtocolField> jobAttributes;
	public Vector<ProtocolField> printerAttributes;
	public Vector<ProtocolField> unsupportedAttributes;
	
	/**
	 * Operation codes for the header's type field; these are static but not final.
	 */
	public static short PRINT_JOB = 2;
	public static short VALIDATE_JOB = 4;
	public static short GET_JOB_ATTRIBUTES = 9;
	public static short GET_JOBS = 10;
	public static short GET_PRINTER_ATTRIBUTES = 11;
	public static short GET_PRINTER_SUPPORTED_VALUES = 21;
	
	/**
	 * Shared by all instances and bumped by each typed construction, so the first message gets
	 * serial 1.
	 */
	private static int instanceCounter = 0;
	
	public ProtocolMessage(short type) {
		version = 0x0101;
		this.type = type;
		serial = ++instanceCounter;
		operationAttributes = new Vector<ProtocolField>();
		jobAttributes = new Vector<ProtocolField>();
		printerAttributes = new Vector<ProtocolField>();
		unsupportedAttributes = new Vector<ProtocolField>();
	}
	
	ProtocolMessage() {
		
	}
	
	void readFrom(InputStream in) {
		try {
			DataInputStream din = new DataInputStream(in);
			
			// Header order and widths match writeTo: two shorts then an int, eight bytes in all.
			version = din.readShort();
			type = din.readShort();
			serial = din.readInt();

			operationAttributes = new Vector<ProtocolField>();
			jobAttributes = new Vector<ProtocolField>();
			printerAttributes = new Vector<ProtocolField>();
			unsupportedAttributes = new Vector<ProtocolField>();
			
			// Bytes without high nibble select a section (0x03 ends the message); others start a field
			Vector<ProtocolField> group = null;
			// Exits only on the 0x03 end byte; a stream that ends first raises EOFException,
			// rethrown unchecked.
			while (true) {
				// readByte is signed, but masking with 0xf0 still tests the byte's high nibble, so
				// 0x41 starts a field while 0x02 selects jobAttributes.
				int tag = din.readByte();
				if ((tag & 0xf0) == 0) {
					if (tag == (byte) 0x01) {
						group = operationAttributes;
					} else if (tag == (byte) 0x02) {
						group = jobAttributes;
					} else if (tag == (byte) 0x03) {
						break;
					} else if (tag == (byte) 0x04) {
						group = printerAttributes;
					} else if (tag == (byte) 0x05) {
						group = unsupportedAttributes;
					} else {
						// An unknown section byte such as 0x07 clears the group, so its fields are
						// still read to keep the stream aligned but are dropped.
						group = null;
					}
				} else {
					ProtocolField field = new ProtocolField((byte) tag);
					field.readFrom(din);
					if (group != null) {
						group.add(field);
					}
				}
			}
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}
	
	void writeTo(OutputStream out) {
		try {
			DataOutputStream dout = new DataOutputStream(out);
			
			dout.writeShort(version);
			dout.writeShort(type);
			dout.writeInt(serial);
			
			// An empty section writes no section byte at all; readFrom then leaves that vector
			// empty.
			if (operationAttributes.size() > 0) {
				dout.writeByte(0x01);
				for (int i=0; i < operationAttributes.size(); i++) {
					ProtocolField field = operationAttributes.get(i);
					// The tag byte goes here and field.writeTo adds name and value, the same split
					// readFrom uses.
					dout.writeByte(field.tag);
					field.writeTo(dout);
				}
			}
	
			if (jobAttributes.size() > 0) {
				dout.writeByte(0x02);
				for (int i=0; i < jobAttributes.size(); i++) {
					ProtocolField field = jobAttributes.get(i);
					dout.writeByte(field.tag);
					field.writeTo(dout);
				}
			}
	
			if (printerAttributes.size() > 0) {
				dout.writeByte(0x04);
				for (int i=0; i < printerAttributes.size(); i++) {
					ProtocolField field = printerAttributes.get(i);
					dout.writeByte(field.tag);
					field.writeTo(dout);
				}
			}
	
			if (unsupportedAttributes.size() > 0) {
				dout.writeByte(0x05);
				for (int i=0; i < unsupportedAttributes.size(); i++) {
					ProtocolField field = unsupportedAttributes.get(i);
					dout.writeByte(field.tag);
					field.writeTo(dout);
				}
			}
			
			// The end marker is written even when every section is empty.
			dout.writeByte(0x03);
		} catch (Throwable e) {
        	throw sneakyThrow(e);
		}
	}


    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        return ProtocolMessage.sneakyThrow0(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
        throw (T) t;
    }

}
