package com.torrofen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Part of the stand-in printer: the WS-Print (WPRT) SOAP calls over HTTP that the engine makes.
 * GetPrinterElements returns the printer description; CreatePrintJob returns a new JobId;
 * SendDocument (multipart/related with XOP) stores the binary part that the SOAP part's
 * xop:Include points at, for a JobId it gave out, else answers with a SOAP fault (HTTP 400).
 */
class WprtService implements HttpHandler {

	private static final String NS = "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
			+ "xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"";

	private final StandInPrinter printer;
	private final Set<String> jobIds = new HashSet<String>();
	private int lastJobId = 0;

	WprtService(StandInPrinter printer) {
		this.printer = printer;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = TcpService.readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String text = new String(body, "ISO-8859-1");
		String answer;
		int code = 200;
		if (contentType != null && contentType.startsWith("multipart/related")) {
			String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
			String jobId = element(text, "JobId");
			String cid = text.replaceAll("(?s).*<xop:Include href=\"cid:([^\"]+)\".*", "$1");
			int part = text.indexOf("Content-ID: <" + cid + ">");
			int start = text.indexOf("\r\n\r\n", part) + 4;
			int end = text.lastIndexOf("\r\n--" + boundary + "--");
			synchronized (this) {
				if (!jobIds.remove(jobId) || part < 0 || end < start) {
					code = 400;
				}
			}
			if (code == 200) {
				printer.storeJob("wprt", Arrays.copyOfRange(body, start, end));
				answer = "<wprt:SendDocumentResponse/>";
			} else {
				answer = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
						+ "<soap:Reason><soap:Text xml:lang=\"en\">ClientErrorInvalidJobId</soap:Text></soap:Reason></soap:Fault>";
			}
		} else if (text.contains("/CreatePrintJob</")) {
			String jobId;
			synchronized (this) {
				jobId = String.valueOf(++lastJobId);
				jobIds.add(jobId);
			}
			answer = "<wprt:CreatePrintJobResponse><wprt:JobId>" + jobId + "</wprt:JobId></wprt:CreatePrintJobResponse>";
		} else if (text.contains("/GetPrinterElements</")) {
			answer = "<wprt:GetPrinterElementsResponse><wprt:PrinterElements><wprt:ElementData Name=\"wprt:PrinterDescription\" Valid=\"true\">"
					+ "<wprt:PrinterDescription><wprt:ColorSupported>true</wprt:ColorSupported>"
					+ "<wprt:PrinterName xml:lang=\"en-US\">Stand-in printer</wprt:PrinterName></wprt:PrinterDescription>"
					+ "</wprt:ElementData></wprt:PrinterElements></wprt:GetPrinterElementsResponse>";
		} else {
			code = 400;
			answer = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code></soap:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope " + NS + "><soap:Body>" + answer
				+ "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml");
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** The text of the first element with this local name, whatever its prefix. */
	private static String element(String text, String name) {
		int start = text.indexOf(":" + name + ">");
		int end = text.indexOf("</", start);
		return start < 0 || end < 0 ? null : text.substring(start + name.length() + 2, end).trim();
	}
}
