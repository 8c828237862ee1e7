package com.torrofen.printhandutils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Small DOM helpers: parse and write documents, read and add child elements by name.
 */
public class XmlUtils {

	public static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document parse(InputStream stream) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
	}

	public static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Document parseDocument(InputStream stream) throws Exception {
		return parse(stream);
	}

	public static void writeDocument(Document document, OutputStream stream) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(stream));
	}

	public static void write(Document document, File file) throws Exception {
		OutputStream stream = new FileOutputStream(file);
		try {
			writeDocument(document, stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * The first child element with the given name, or null (also for a null parent).
	 */
	public static Element getChild(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * The first element with the given name at any depth below the parent, or null.
	 */
	public static Element findChild(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	public static String getText(Element element) {
		return element.getTextContent();
	}

	/**
	 * The text of the first child element with the given name, or null when there is none.
	 */
	public static String getText(Element parent, String name) {
		Element child = getChild(parent, name);
		return child != null ? child.getTextContent() : null;
	}

	public static Element addElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * A null text adds the element empty.
	 */
	public static Element addTextElement(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return element;
	}

}
