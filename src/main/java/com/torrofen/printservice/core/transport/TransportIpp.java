/*
 * Sends print jobs over IPP through IppClient. openStream builds either a printer-attributes query
 * (connectOnly) or a print-job request via open, then sends it and keeps the returned stream for
 * the job data. getError inspects the response the client holds, and close closes the stream and
 * the client and clears the client. Credentials from setCredentials reach the client only when
 * open runs afterwards.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.protocol2.IppClient;
import com.torrofen.printservice.protocol2.ProtocolField;
import com.torrofen.printservice.protocol2.ProtocolMessage;

import java.io.OutputStream;

public class TransportIpp extends TransportBase {

	private IppClient ippClient = null;
	private ProtocolMessage ippRequest = null;
	private String printerName;
	private String userName;
	private String password;

	public TransportIpp(String name, String uri, String printerName) {
		super(name, uri);
		this.printerName = printerName;
	}

	@Override
	public OutputStream openStream(boolean connectOnly) {

		// connectOnly builds a GET_PRINTER_ATTRIBUTES request without job-name or credentials. The
		// job path uses PRINT_JOB and adds both.
		if (connectOnly) {
			prepareAttributes();
		} else {
			open();
		}
		// sendRequest needs ippClient and ippRequest, both of which the branch above has just
		// replaced.
		stream = ippClient.sendRequest(ippRequest);

		if (connectOnly) {
			getError();
		}

		return stream;
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void open() {

		ippClient = new IppClient(this.uri, printerName);

		ippRequest = new ProtocolMessage(ProtocolMessage.PRINT_JOB);
		ippRequest.operationAttributes.add(new ProtocolField(
				(byte) 71, "attributes-charset", "utf-8"));
		ippRequest.operationAttributes.add(new ProtocolField(
				(byte) 72, "attributes-natural-language",
				"en-us"));
		ippRequest.operationAttributes.add(new ProtocolField((byte) 69,
				"printer-uri", ippClient.getUri()));
		ippRequest.operationAttributes.add(new ProtocolField((byte) 66,
				"job-name", "Printed from Android Phone"));
	
		// Both values must be non-null; setting only one leaves the client without credentials.
		if (this.userName != null && this.password != null) {
			ippClient.setCredentials(this.userName, this.password);
		}
	}

	@Override
	public void close() {
		try {
			if (stream != null) {
				stream.close();
			}
			if (ippClient != null) {
				ippClient.close();
				// Clearing ippClient makes a later getError return null without reading a
				// response.
				ippClient = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private void prepareAttributes() {

		ippClient = new IppClient(uri, printerName);

		ippRequest = new ProtocolMessage(ProtocolMessage.GET_PRINTER_ATTRIBUTES);
		ippRequest.operationAttributes.add(new ProtocolField(
				(byte) 71, "attributes-charset", "utf-8"));
		ippRequest.operationAttributes.add(new ProtocolField(
				(byte) 72, "attributes-natural-language",
				"en-us"));
		ippRequest.operationAttributes.add(new ProtocolField((byte) 69,
				"printer-uri", ippClient.getUri()));

	}

	@Override
	public String getError() {
		if (ippClient != null) {
			ProtocolMessage ippResponse = ippClient.getResponse();
			// status codes from 0x400 up are client or server errors
			if (ippResponse.type >= 0x400) {
				// A response type of 0x401, for example, produces the message with IPP error 1025,
				// since the int is printed in decimal.
				return "Error: Can't print. IPP error " + ippResponse.type;
			}
		}
		return null;
	}
	
	/**
	 * Calls through to ippClient, so it needs a prior openStream or open and fails after close has
	 * cleared the client.
	 */
	public boolean isUpgraded() {
		return ippClient.isUpgraded();
	}

	public void setUpgraded(boolean upgrade) {
		ippClient.setUpgraded(upgrade);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
