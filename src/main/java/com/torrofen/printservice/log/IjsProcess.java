/*
 * Starts an external program in its own directory and exchanges binary requests and replies with
 * it over its standard input and output. Each command is a big-endian int id, then an int total
 * length that counts the 8-byte header, then any payload ints or bytes. Most public methods send
 * one command, read one reply and treat result 0 as success. handshake must pass before the job
 * calls, and checked I/O failures surface unchecked through rethrow.
 */
package com.torrofen.printservice.log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IjsProcess {
	private Process process;
	private DataOutputStream commandOut;
	private DataInputStream responseIn;
	public InputStream errorStream;
	
	public IjsProcess(File file, String[] argv) {
		try {
			process = Runtime.getRuntime().exec(file.getAbsolutePath(), argv, file.getParentFile());
			commandOut = new DataOutputStream(process.getOutputStream());
			responseIn = new DataInputStream(process.getInputStream());
			errorStream = process.getErrorStream();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	// HANDSHAKE SEQUENCE
	public boolean handshake() {
		try {
			boolean result = false;
			// IJS, the byte 0xab and v1 must come back before the version request is sent;
			// writeBytes keeps only the low byte of each char.
			commandOut.writeBytes("IJS\n\u00fcv1\n");
			commandOut.flush();
			if ("IJS".equals(responseIn.readLine())) {
				if (responseIn.read() == 0xab) {
					if ("v1".equals(responseIn.readLine())) {
						sendCommandWithValue(2, 30);
						int[] version = readVersion();
						// readVersion returns the reply's first int and first payload int, so the
						// peer must answer 3 and at least 30.
						if (version[0] == 3 && version[1] >= 30) {
							// it's OK
							result = true;
						}
					}
				}
			}
			
			if (result == false) {
				// A failed handshake kills the process and clears the field, so the instance can't
				// be used afterward.
				destroy();
			}
			
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void destroy() {
		process.destroy();
		process = null;
	}
	
	public int waitForExit() {
		try {
			// No reply is read for this command; the call then blocks until the process exits and
			// returns its exit code.
			sendCommand(0x11);
			return process.waitFor();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public boolean startJob() {
		sendCommand(0x04);
		return readResponse() == 0;
	}
	
	public boolean endJob() {
		sendCommand(0x05);
		return readResponse() == 0;
	}
	
	public boolean setOption(int code) {
		sendCommandWithValue(6, code);
		return readResponse() == 0;
	}
	
	public boolean unsetOption(int code) {
		sendCommandWithValue(7, code);
		return readResponse() == 0;
	}
	
	public boolean setStringOption(int code, String name, String value) {
		sendStringCommand(12, code, name, value);
		return readResponse() == 0;
	}

	public boolean finishJob() {
		sendCommand(0x0e);
		return readResponse() == 0;
	}
	
	public boolean writeData(int code, byte[] buffer, int offset, int length) {
		try {
			sendDataCommand(0x0f, code, length);
			// The raw bytes follow the 16-byte header directly, and its last int gives their
			// count.
			commandOut.write(buffer, offset, length);
			commandOut.flush();
			return readResponse() == 0;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	public boolean cancel() {
		sendCommand(0x10);
		return readResponse() == 0;
	}
	
	private void sendCommand(int id) {
		try {
			commandOut.writeInt(id);
			commandOut.writeInt(8);
			commandOut.flush();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	private void sendCommandWithValue(int id, int value) {
		try {
			commandOut.writeInt(id);
			commandOut.writeInt(12);
			commandOut.writeInt(value);
			commandOut.flush();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	private void sendDataCommand(int commandId, int code, int datalength) throws IOException {
		commandOut.writeInt(commandId);
		commandOut.writeInt(16);
		commandOut.writeInt(code);
		commandOut.writeInt(datalength);
		commandOut.flush();
	}

	private void sendStringCommand(int commandId, int code, String name, String value) {
		try {
			commandOut.writeInt(commandId);
			// The length is the 16-byte header plus name, a NUL separator and value. Name "a" and
			// value "bc" give 20, with a payload of 4. String.length matches the byte count
			// because writeBytes writes one byte per char.
			commandOut.writeInt(16 + name.length() + value.length() + 1);
			commandOut.writeInt(code);
			commandOut.writeInt(name.length() + value.length() + 1);
			commandOut.writeBytes(name);
			commandOut.write(0);
			commandOut.writeBytes(value);
			commandOut.flush();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private int readResponse() {
		try {
			int result = responseIn.readInt();
			// The length field includes the 8-byte header, so any remaining payload is read and
			// discarded to keep the stream aligned for the next reply.
			int length = responseIn.readInt() - 8;
			if (length > 0) {
				byte[] buf = new byte[length];
				responseIn.readFully(buf);
			}
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private int[] readVersion() throws IOException {
		int major = responseIn.readInt();
		int length = responseIn.readInt() - 12;
		int minor = responseIn.readInt();
		if (length > 0) {
			byte[] buf = new byte[length];
			responseIn.readFully(buf);
		}
		return new int[] {major, minor};
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
