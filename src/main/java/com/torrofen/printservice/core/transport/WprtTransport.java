package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.security.Request;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import lombok.SneakyThrows;

public class WprtTransport extends TransportBase {
		
	/**
	 * Holds the current request. postSoap replaces it, and open() replaces it again with the
	 * SendDocument request that stays open for writing.
	 */
	private Request http = null;
	
	public WprtTransport(String moduleId, String uri) {
		super(moduleId, uri);
	}
	
	@Override
	public OutputStream openStream(boolean getMarginsOnly) {
		// In the margins-only case the stream field is returned unchanged.
		if (getMarginsOnly) {
			requestPrinterElements();
		} else {
			open();
			// The caller writes document bytes into the SendDocument body, after the headers
			// already written.
			stream = http.getOutputStream();
		}
		return stream;
	}
	
	@Override
	@SneakyThrows
	public void open() {
		if (uri.startsWith("wprt://")) {
			String postUrl = "http" + uri.substring("wprt".length());
			
			StringBuffer soap = new StringBuffer();
			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			soap.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2005/05/devprof\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">");
			soap.append("<soap:Header>");
			soap.append("<wsa:To>" + postUrl + "</wsa:To>");
			soap.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob</wsa:Action>");
			// Each message carries a fresh random UUID.
			soap.append("<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>");
			soap.append("<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address></wsa:ReplyTo>");
			soap.append("</soap:Header>");
			soap.append("<soap:Body>");
			soap.append("<wprt:CreatePrintJobRequest>");
			soap.append("<wprt:PrintTicket>");
			
			soap.append("<wprt:JobDescription>");
			soap.append("<wprt:JobName>Example Job</wprt:JobName>");
			soap.append("<wprt:JobOriginatingUserName>Alex</wprt:JobOriginatingUserName>");
			soap.append("</wprt:JobDescription>");			
				
			soap.append("<wprt:JobProcessing>");
			soap.append("</wprt:JobProcessing>");
			
			soap.append("<wprt:DocumentProcessing>");
			soap.append("</wprt:DocumentProcessing>");
			
			soap.append("</wprt:PrintTicket>");
			soap.append("</wprt:CreatePrintJobRequest>");
			soap.append("</soap:Body>");
			soap.append("</soap:Envelope>");			
			
			postSoap(postUrl, soap.toString());
			
			if (!http.isSuccessful()) { 
				throw new IOException("HTTP error: " + http.getResponseCode() + " " + http.getReasonPhrase());
			}
			
			StringBuffer responseBuffer = new StringBuffer();
			DataInputStream responseReader = new DataInputStream(http.getResponseStream());
			String inputLine;
	        // The reply lines are joined without separators, which the JobId search below does not
	        // need.
	        while ((inputLine = responseReader.readLine()) != null) {
	        	responseBuffer.append(inputLine);
	        }
			String response = responseBuffer.toString();
			
			// Takes the text between the first ">" after ":JobId" and the next "</". For example,
			// "<wprt:JobId>12</wprt:JobId>" gives "12". If ":JobId" is missing, jobId stays null.
			int start = response.indexOf(":JobId");
			int end = response.indexOf("</", start + 1);
			String jobId = null;
			if (end > start && start >= 0) {
				jobId = response.substring(response.indexOf(">", start) + 1, end).trim();
			}
			
			// The CreatePrintJob request is disconnected before http is replaced.
			if (http != null) {
				http.disconnect();
			}
			http = null;
			try {
				http = Request.create((Context) null);
				http.setTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_wrpt", 15000));
				http.setDoInput(true);
				http.setDoOutput(true);
				http.setUseCache(false);
				// The boundary and the start value must match the boundary lines and the
				// Content-ID "<OperationRequest>" written below.
				http.addHeader("Content-Type", 
					"multipart/related; " +
					"type=\"application/xop+xml\"; " +
					"boundary=__PRINTSERVICE__; " +
					"start=\"<OperationRequest>\"; " +
					"startinfo=\"application/soap+xml\"");
				http.addHeader("MIME-Version", "1.0");
		 				
				// Headers are set before post. The body parts are written to the output stream
				// afterwards.
				http.post(postUrl);

				OutputStream httpStream = http.getOutputStream();
				// The first MIME part is the SOAP root, marked with the Content-ID named in start.
				httpStream.write(("--" + "__PRINTSERVICE__" + "\r\n").getBytes());
				httpStream.write("Content-Type: application/xop+xml; type=\"application/soap+xml\"; charset=UTF-8\r\n".getBytes());
				httpStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				httpStream.write("Content-ID: <OperationRequest>\r\n".getBytes());
				httpStream.write("\r\n".getBytes());
				
				soap = new StringBuffer();
				soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				soap.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2005/05/devprof\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\">");
				soap.append("<soap:Header>");				
				soap.append("<wsa:To>" + postUrl + "</wsa:To>");
				soap.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action>");
				soap.append("<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>");				
				soap.append("<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address></wsa:ReplyTo>");
				soap.append("</soap:Header>");					
				soap.append("<soap:Body>");
				soap.append("<wprt:SendDocumentRequest>");
				soap.append("<wprt:JobId>" + jobId + "</wprt:JobId>");
				soap.append("<wprt:DocumentDescription>");
				soap.append("<wprt:DocumentId>1</wprt:DocumentId>");									
				soap.append("<wprt:Compression>None</wprt:Compression>");
				soap.append("<wprt:Format>application/octet-stream</wprt:Format>");
				soap.append("</wprt:DocumentDescription>");
				soap.append("<wprt:DocumentProcessing>");										
				soap.append("</wprt:DocumentProcessing>");
				soap.append("<wprt:LastDocument>true</wprt:LastDocument>");
				soap.append("<wprt:DocumentData>");				
				// cid:000001 points to the binary part that is opened below with Content-ID
				// <000001>.
				soap.append("<xop:Include href=\"cid:000001\"/>");					
				soap.append("</wprt:DocumentData>");				
				soap.append("</wprt:SendDocumentRequest>");				
				soap.append("</soap:Body>");				
				soap.append("</soap:Envelope>");
				// The envelope is encoded with the platform default charset, although the part
				// header declares UTF-8.
				http.getOutputStream().write(soap.toString().getBytes());					
				
				// The CRLF ends the SOAP part, and the header of the binary part follows. Its data
				// is whatever the caller writes next.
				httpStream.write("\r\n".getBytes());
				httpStream.write(("--" + "__PRINTSERVICE__" + "\r\n").getBytes());
				httpStream.write("Content-Type: application/octet-stream\r\n".getBytes());
				httpStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
				httpStream.write("Content-ID: <000001>\r\n".getBytes());					
				httpStream.write("\r\n".getBytes());					
				// Flushed without a closing boundary, because the document bytes must come first.
				// getError() writes that boundary.
				httpStream.flush();

				// don't close the http request here:
				// the document data is written to the stream afterwards
				// and the request is finished in getError()
				return;
				
			} catch (Exception e) {
				// Failures while building SendDocument are printed and rethrown.
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	@Override
	@SneakyThrows
	public void close() {
		// Closing also disconnects the request, so getError() has to be called before close().
		if (stream != null)	stream.close();
		if (http != null) {
			http.disconnect();
			http = null;
		}		
	}
	
	@Override
	@SneakyThrows
	public String getError() {
		// The closing boundary "--__PRINTSERVICE__--" ends the multipart body, so it must follow
		// every document byte.
		stream.write(("\r\n--" + "__PRINTSERVICE__" + "--\r\n").getBytes());	
		stream.flush();
		http.logResponse();
		int responseCode = http.getResponseCode();
		// Returns null when the printer accepted the job.
		return http.isSuccessful() ? null : "Error: Can't print. HTTP error " + responseCode;
	}	

	@SneakyThrows
	private void requestPrinterElements() {
		if (uri.startsWith("wprt://")) {
			String postUrl = "http" + uri.substring("wprt".length());
				
			StringBuffer soap = new StringBuffer();
			soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			soap.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">");
			soap.append("<soap:Header>");
			soap.append("<wsa:To>" + postUrl + "</wsa:To>");
			soap.append("<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements</wsa:Action>");
			soap.append("<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>");
			soap.append("<wsa:ReplyTo><wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address></wsa:ReplyTo>");
			soap.append("</soap:Header>");
			soap.append("<soap:Body>");
			soap.append("<wprt:GetPrinterElementsRequest>");
			soap.append("<wprt:RequestedElements>");
			soap.append("<wprt:Name>wprt:PrinterDescription</wprt:Name>");
			soap.append("</wprt:RequestedElements>");
			soap.append("</wprt:GetPrinterElementsRequest>");
			soap.append("</soap:Body>");
			soap.append("</soap:Envelope>");			
			
			postSoap(postUrl, soap.toString());
			
			if (http.isNotFound()) { 
				throw new IOException("HTTP error: " + http.getResponseCode() + " " + http.getReasonPhrase());
			}			
		} else {
			throw new Exception("Error");
		}	
	}	
		
	/**
	 * Each call replaces http with a new request sending the UTF-8 body with Connection: close.
	 * The default timeout is 15000 ms. An IOException is printed and rethrown; callers also check
	 * http's status afterwards.
	 */
	@SneakyThrows
	private final void postSoap(String postUrl, String soapData) {
		try {
			http = Request.create((Context) null);
			http.setTimeout(PrinterManager.getAdvancedSettings().getInt("timeout_wrpt", 15000));
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCache(false);
			http.addHeader("Connection", "close");
			http.addHeader("Content-Type", "application/soap+xml");
			http.setRequestBytes(soapData.getBytes("UTF-8"));
			http.post(postUrl);
			http.logResponse();
		} catch (IOException e){
			e.printStackTrace();
			throw e;
		}
	}	
	
}
