package com.cisco.jasmin.impl.ds.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers shared by DialogProcessor and LineStatusProcessor.
 */
public final class XMLUtil {

	private static final String[] TYPE_NAMES = { "UNKNOWN", "ELEMENT", "ATTRIBUTE", "TEXT", "CDATA_SECTION",
			"ENTITY_REFERENCE", "ENTITY", "PROCESSING_INSTRUCTION", "COMMENT", "DOCUMENT", "DOCUMENT_TYPE",
			"DOCUMENT_FRAGMENT", "NOTATION" };

	private static DocumentBuilderFactory factory;

	private XMLUtil() {
	}

	public static synchronized void init() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
	}

	/**
	 * A new parser each time: a DocumentBuilder must not be shared between threads.
	 */
	public static DocumentBuilder getXMLParser() {
		init();
		try {
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getTypeName(Node node) {
		int type = node.getNodeType();
		return (type > 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : TYPE_NAMES[0];
	}

	/**
	 * The first child element called name, or null if the parent is null or has none.
	 */
	public static Element getChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * The trimmed text directly under the node, or null for a null node.
	 */
	public static String processText(Node node) {
		if (node == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/**
	 * The pairs (gcIdName text, dnName text) of every child element called name; pairs with
	 * empty values are left out. The list may be changed by the caller.
	 */
	public static List getAllCallConnectionPairs(Element parent, String name, String gcIdName, String dnName) {
		List pairs = new ArrayList();
		if (parent == null) {
			return pairs;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				Element element = (Element) child;
				CallConnectionPair pair = CallConnectionPair.create(processText(getChildElement(element, gcIdName)),
						processText(getChildElement(element, dnName)));
				if (pair != null) {
					pairs.add(pair);
				}
			}
		}
		return pairs;
	}

	public static String dumpNode(Node node) {
		StringBuilder sb = new StringBuilder();
		dumpNode(node, "", sb);
		return sb.toString();
	}

	private static void dumpNode(Node node, String indent, StringBuilder sb) {
		sb.append(indent).append(getTypeName(node)).append(' ').append(node.getNodeName());
		if (node.getNodeValue() != null && node.getNodeValue().trim().length() > 0) {
			sb.append(" = ").append(node.getNodeValue().trim());
		}
		sb.append('\n');
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.TEXT_NODE || child.getNodeValue().trim().length() > 0) {
				dumpNode(child, indent + "  ", sb);
			}
		}
	}
}
