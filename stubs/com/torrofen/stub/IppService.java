package com.torrofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Part of the stand-in printer: IPP over HTTP (RFC 8010/8011). A POST carries the encoded request
 * (version, operation, request id, attribute groups, end tag 0x03) followed by the document. It
 * answers Get-Printer-Attributes (0x000B) with the printer's state and Print-Job (0x0002) by
 * storing the document and returning its job id; printer.ippStatus, when set, is the status code
 * of every answer and nothing is printed.
 */
class IppService implements HttpHandler {

	private final StandInPrinter printer;
	private int jobIds = 0;

	IppService(StandInPrinter printer) {
		this.printer = printer;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readShort(); // version
		int operation = in.readShort();
		int requestId = in.readInt();
		int tag;
		while ((tag = in.readByte()) != 0x03) {
			if ((tag & 0xf0) != 0) {
				in.readFully(new byte[in.readShort()]); // name
				in.readFully(new byte[in.readShort()]); // value
			}
		}
		byte[] document = TcpService.readAll(in);

		int status = printer.ippStatus;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x0101);
		if (status == 0 && operation != 0x0002 && operation != 0x000B) {
			status = 0x0501; // server-error-operation-not-supported
		}
		out.writeShort(status);
		out.writeInt(requestId);
		out.writeByte(0x01);
		attribute(out, 0x47, "attributes-charset", "utf-8");
		attribute(out, 0x48, "attributes-natural-language", "en-us");
		if (status == 0 && operation == 0x000B) {
			out.writeByte(0x04);
			attribute(out, 0x42, "printer-name", "Stand-in printer");
			attribute(out, 0x23, "printer-state", 3); // idle
			out.writeByte(0x22); // boolean
			out.writeShort("printer-is-accepting-jobs".length());
			out.writeBytes("printer-is-accepting-jobs");
			out.writeShort(1);
			out.writeByte(1);
		} else if (status == 0) {
			printer.storeJob("ipp", document);
			int jobId;
			synchronized (this) {
				jobId = ++jobIds;
			}
			out.writeByte(0x02);
			attribute(out, 0x21, "job-id", jobId);
			attribute(out, 0x23, "job-state", 9); // completed
		}
		out.writeByte(0x03);

		exchange.getResponseHeaders().set("Content-Type", "application/ipp");
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream body = exchange.getResponseBody();
		body.write(bytes.toByteArray());
		body.close();
	}

	private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
		out.writeByte(tag);
		out.writeShort(name.length());
		out.writeBytes(name);
		byte[] v = value.getBytes("UTF-8");
		out.writeShort(v.length);
		out.write(v);
	}

	private static void attribute(DataOutputStream out, int tag, String name, int value) throws IOException {
		out.writeByte(tag);
		out.writeShort(name.length());
		out.writeBytes(name);
		out.writeShort(4);
		out.writeInt(value);
	}
}
