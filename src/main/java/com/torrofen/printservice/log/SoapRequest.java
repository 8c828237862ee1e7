package com.torrofen.printservice.log;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A call to the business print server: a SOAP 1.1 operation whose one parameter carries an XML
 * document as text. getRoot() is that document's root, which the caller fills (a request) or
 * reads (an answer: the root of the operation's Result).
 */
public class SoapRequest {

	private final String method;
	private final String paramName;
	private final Document document;

	public SoapRequest(String method, String paramName, String dataName) throws Exception {
		this.method = method;
		this.paramName = paramName;
		document = XmlUtils.newDocument();
		document.appendChild(document.createElement(dataName));
	}

	private SoapRequest(String method, String paramName, Document document) {
		this.method = method;
		this.paramName = paramName;
		this.document = document;
	}

	public Element getRoot() {
		return document.getDocumentElement();
	}

	public String getMethod() {
		return method;
	}

	/** The envelope that carries this document as the text of the parameter element. */
	public byte[] toEnvelope() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		XmlUtils.writeDocument(document, data);
		Document envelope = XmlUtils.newDocument();
		String ns = "http://schemas.xmlsoap.org/soap/envelope/";
		Element root = envelope.createElementNS(ns, "soap:Envelope");
		envelope.appendChild(root);
		Element body = envelope.createElementNS(ns, "soap:Body");
		root.appendChild(body);
		Element call = envelope.createElement(method);
		body.appendChild(call);
		XmlUtils.addTextElement(call, paramName, data.toString("UTF-8"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlUtils.writeDocument(envelope, out);
		return out.toByteArray();
	}

	/** Reads an envelope: the operation is the body's first element, the document its parameter's text. */
	public static SoapRequest fromEnvelope(InputStream in) throws Exception {
		Document envelope = XmlUtils.parse(in);
		Element body = firstElement(envelope.getDocumentElement());
		while (body != null && !body.getNodeName().endsWith("Body")) {
			Node next = body.getNextSibling();
			while (next != null && next.getNodeType() != Node.ELEMENT_NODE) next = next.getNextSibling();
			body = (Element) next;
		}
		Element call = firstElement(body);
		Element param = firstElement(call);
		if (call == null || param == null) {
			throw new IllegalArgumentException("Not a SOAP call");
		}
		Document document = XmlUtils.parse(new ByteArrayInputStream(param.getTextContent().getBytes("UTF-8")));
		return new SoapRequest(call.getNodeName(), param.getNodeName(), document);
	}

	/** The answer to this call, in the same shape: <method>Response/<method>Result. */
	public SoapRequest answer(String dataName) throws Exception {
		return new SoapRequest(method + "Response", method + "Result", dataName);
	}

	private static Element firstElement(Node parent) {
		if (parent == null) return null;
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) return (Element) list.item(i);
		}
		return null;
	}

}
