/*
 * Builds and parses packets framed by a 16-byte header: the four marker bytes "BJNP", command id
 * and type bytes, big-endian 16-bit error code, sequence number and option, then a big-endian
 * 32-bit payload length followed by the payload. toBytes produces the wire form. fromBytes parses
 * from an array at an offset, and readFrom parses from a blocking stream. Both parsers return null
 * when the marker is missing.
 */
package com.torrofen.printservice.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BJNP packet.
 * 
 */
public class BjnpPacket {

	/** Command ID */
	public byte  commandId;
	
	/** Command type */
	public byte  commandType;
	
	/** Error code */
	public int   errorCode;
	
	/** Sequence number */
	public int   sequenceNumber = 1;
	
	/** Data length */
	public int   payloadLength = -1;
	
	/** Option field */
	public int   option;
	
	/** Data */
	public byte[] payload;
	
	
	/**
	 * Serialize this packet to byte array
	 */
	public byte[] toBytes() {
		// A payloadLength of -1 means unset, and the length is then taken from the payload, so a
		// 10-byte payload gives a 26-byte buffer. The value is stored back into the field, so
		// later calls reuse it even if payload changes.
		if (payloadLength == -1) {
			payloadLength =  (null != payload ? payload.length : 0);
		}
		byte[] buf = new byte[16 + payloadLength];
		buf[0] = 'B';
		buf[1] = 'J';
		buf[2] = 'N';
		buf[3] = 'P';
		buf[4] = commandId;
		buf[5] = commandType;
		// Only the low 16 bits of errorCode, sequenceNumber and option are written, high byte
		// first; sequence 0x1234 becomes 0x12, 0x34.
		buf[6] = (byte) ((errorCode >> 8) & 0xff);
		buf[7] = (byte) (errorCode & 0xff);
		buf[8] = (byte) ((sequenceNumber >> 8) & 0xff);
		buf[9] = (byte) (sequenceNumber & 0xff);
		buf[10] = (byte) ((option >> 8) & 0xff);
		buf[11] = (byte) (option & 0xff);
		buf[12] = (byte) ((payloadLength >> 24) & 0xff);
		buf[13] = (byte) ((payloadLength >> 16) & 0xff);
		buf[14] = (byte) ((payloadLength >> 8) & 0xff);
		buf[15] = (byte) (payloadLength & 0xff);
		if (payloadLength > 0) {
			System.arraycopy(payload, 0, buf, 16, payloadLength);
		}
		return buf;
	}
	
	/**
	 * Deserialize packet data.
	 * @param buf	Data byte array
	 * @param off	Packet offset within byte array.
	 * @return		Deserialized packet.
	 */
	public static BjnpPacket fromBytes(byte[] buf, int off) {
		// At least a full 16-byte header must follow off; shorter input yields null instead of an
		// index exception.
		if (off < 0 || buf.length - off < 16) {
			return null;
		}
		if (buf[off] == 'B'
				&& buf[off + 1] == 'J'
				&& buf[off + 2] == 'N'
				&& buf[off + 3] == 'P') {
			BjnpPacket bjnp = new BjnpPacket();
			bjnp.commandId = buf[off + 4];
			bjnp.commandType = buf[off + 5];
			// Masking with 0xff stops sign extension, so a byte 0x80 counts as 128 rather than
			// -128.
			bjnp.errorCode = ((buf[off + 6] & 0xff) << 8) + (buf[off + 7] & 0xff);
			bjnp.sequenceNumber = ((buf[off + 8] & 0xff) << 8) + (buf[off + 9] & 0xff);
			bjnp.option = ((buf[off + 10] & 0xff) << 8) + (buf[off + 11] & 0xff);
			bjnp.payloadLength = ((buf[off + 12] & 0xff) << 24) + ((buf[off + 13] & 0xff) << 16) + ((buf[off + 14] & 0xff) << 8) + (buf[off + 15] & 0xff);
			// A declared length larger than the bytes that remain gives null. Bytes after the
			// payload are ignored, so a larger receive buffer is accepted.
			if (bjnp.payloadLength > buf.length - off - 16) {
				return null;
			}
			if (bjnp.payloadLength > 0) {
				bjnp.payload = new byte[bjnp.payloadLength];
				System.arraycopy(buf, 16 + off, bjnp.payload, 0, bjnp.payloadLength);
			} else {
				bjnp.payload = null;
			}
			return bjnp;
		} else {
			return null;
		}
	}

	/**
	 * Read packet data from InputStream. The method blocks until the full packet is read.
	 * @param is		data InputStream
	 * @return			Packet read from stream
	 * @throws IOException
	 */
	public static BjnpPacket readFrom(InputStream is) throws IOException {
		int received;
		// Each read consumes one byte, so on a mismatch or end of stream the bytes read so far are
		// lost and null is returned.
		if (is.read() == 'B' && is.read() == 'J' && is.read() == 'N' && is.read() == 'P') {
			byte[] header = new byte[16];
			// Indexes 0-3 hold the marker and are left unfilled. The loop repeats because read may
			// return fewer bytes than requested.
			int pos = 4;
			while (pos < header.length) {
				int count = is.read(header, pos, header.length - pos);
				if (count == -1) {
					throw new IOException("Unexpected end of stream");
				}
				pos += count;
			}
			BjnpPacket bjnp = new BjnpPacket();
			bjnp.commandId = header[4];
			bjnp.commandType = header[5];
			bjnp.errorCode = ((header[6] & 0xff) << 8) + (header[7] & 0xff);
			bjnp.sequenceNumber = ((header[8] & 0xff) << 8) + (header[9] & 0xff);
			bjnp.option = ((header[10] & 0xff) << 8) + (header[11] & 0xff);
			bjnp.payloadLength = ((header[12] & 0xff) << 24) + ((header[13] & 0xff) << 16) + ((header[14] & 0xff) << 8) + (header[15] & 0xff);
			if (bjnp.payloadLength > 0) {
				byte[] chunk = new byte[4096];
				ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(bjnp.payloadLength, chunk.length));
				received = 0;
				while (received < bjnp.payloadLength) {
					// Never asks for more than the declared remainder, so bytes of a following
					// packet stay in the stream.
					int count = is.read(chunk, 0, Math.min(chunk.length, bjnp.payloadLength - received));
					if (count == -1) {
						throw new IOException("Unexpected end of stream");
					}
					data.write(chunk, 0, count);
					received += count;
				}
				bjnp.payload = data.toByteArray();
			} else {
				bjnp.payload = null;
			}
			return bjnp;
		} else {
			return null;
		}
	}
}
