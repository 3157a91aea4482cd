/*
 * Parses a presence XML body into a chain of LineStatusInfo objects, one per tuple element, linked
 * through next. The public overload parses the string and hands the DOM to
 * getLineStatusInfo(Document), which requires a single presence element and passes it to
 * processPresence. processPresence walks the tuples, and each tuple is filled by processStatus and
 * processNote, which delegate to processBasic and processActiveIdle. The inner methods throw on
 * structural errors, and the public overload turns any failure into a logged null result.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.impl.ds.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides methods to process strings of Presence information
 * in XML format and convert them to LineStatusInfo objects.
 */
public final class LineStatusProcessor {

	static final String PRESENCE_NAME = "presence"; 
	static final String ENTYTY_NAME = "entity";

	static final String TUPLE_NAME = "tuple";

	static final String STATUS_NAME = "status";
	static final String BASIC_NAME = "basic";
	/**
	 * Names are compared literally with getNodeName, so the prefixed name only matches when the
	 * document uses exactly the rpid prefix.
	 */
	static final String ACTIVE_IDLE_NAME = "rpid:activeIdle";

	static final String NOTE_NAME = "note";

	private LineStatusProcessor() {}
  
	/**
	 * Tries to parse the given body as XML Presense document and get
	 * LineStatusInfo object.
	 * @param parser the DocumentBuilder to used for parsing
	 * the body.
	 * @param body the String to parse.
	 * @return LineStatusInfo object or null if failed.
	 * @exception NullPointerException if the parser or the body are
	 * null.
	 */
	public static LineStatusInfo getLineStatusInfo(DocumentBuilder parser,
												   String body) {
		// Both checks run before the try block, so null arguments reach the caller as exceptions
		// instead of being logged and turned into a null result.
		if (parser == null) {
			throw new NullPointerException("illegal null parser");
		}
		if (body == null) {
			throw new NullPointerException("illegal null body");
		}

		Document document = null;

		InputStream is = null;
		try {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("try to parse " + body);
			}
		
			is = new ByteArrayInputStream(body.getBytes());
			document = parser.parse(is);
			
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1(document + " is well-formed."
						   + Log.LINE_SEPARATOR + XMLUtil.dumpNode(document));
			}

			// Structural errors thrown further down, such as a missing presence element or a
			// second status, are caught below together with parse failures.
			return getLineStatusInfo(document);
		} catch (Exception e) {
			// Every failure is logged with the original body, and the method then falls through to
			// return null.
			Log.log("XML_PARSING_ERROR", new Object[] { body, e });
		} finally {
			if (is != null) {
				try { is.close(); } catch (IOException e){ }
			}
		}

		// document is only set after a successful parse, so reaching here with it set means the
		// XML was well-formed but its structure was rejected.
		if (document != null) {
			Log.log("XML_INCORRECT_DOCUMENT",
					new Object[] { XMLUtil.dumpNode(document) });
		}
		return null;
	}

	static LineStatusInfo getLineStatusInfo(Document document) {
		if (document == null) {
			throw new NullPointerException("illegal null document");
		}

		NodeList children = document.getElementsByTagName(PRESENCE_NAME);
		// Exactly one presence element anywhere in the document is required; zero or two throw,
		// and the public overload turns that into null.
		if (children.getLength() != 1) {
			throw new IllegalArgumentException("document.getElementsByTagName("
											   + PRESENCE_NAME + ")="
											   + children.getLength());
		}
	
		Node child = children.item(0);

		return processPresence(child);
	}

	static LineStatusInfo processPresence(Node node) {
		if (node == null) {
			throw new NullPointerException("illegal null node");
		}

		int type = node.getNodeType();
		String name = node.getNodeName();

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("try processPresence: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node));
		}

		if (type != Node.ELEMENT_NODE || !PRESENCE_NAME.equals(name)) {
			throw new IllegalArgumentException("invalid Node: type=" + XMLUtil.getTypeName(node)
											   + ", name=" + name);			
		}

		LineStatusInfo root = null;
		LineStatusInfo last = null;
	
		Element presence = (Element)node;
		// getElementsByTagName searches all descendants in document order, not just direct
		// children, so tuples at any depth are collected.
		NodeList children = presence.getElementsByTagName(TUPLE_NAME);

		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			Node child = children.item(i);
			LineStatusInfo lsi = processTuple(child);
		
			if (lsi != null) {
				// root is the head of the chain and last its tail; tuples A, B, C give A.next = B
				// and B.next = C.
				if (root == null) { // first tuple
					root = lsi;
				} else {
					last.next = lsi;
				}
				last = lsi;
			}
		}

		// Only the head carries the entity attribute as its address; with no tuples the result is
		// null and the attribute is never read.
		if (root != null) {
			root.address = presence.getAttribute(ENTYTY_NAME);
		}	
		return root;
	}

	static LineStatusInfo processTuple(Node node) {
		int type = node.getNodeType();
		String name = node.getNodeName();

		if (type != Node.ELEMENT_NODE || !TUPLE_NAME.equals(name)) {
			return null;
		}

		if (Log.isEnabled(Log.DEBUG2)) {
			Log.debug2("try processTuple: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node));
		}

		LineStatusInfo lsi = new LineStatusInfo();
		// Only direct children are examined, each offered to processStatus first and to
		// processNote only if it is not a status; a later note overwrites an earlier one.
		NodeList children = node.getChildNodes();

		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			Node child = children.item(i);
			
			if (!processStatus(child, lsi)) {
				processNote(child, lsi);
			}
		}

		return lsi;
	}

	static boolean processNote(Node node, LineStatusInfo lsi) {
		int type = node.getNodeType();
		String name = node.getNodeName();

		if (type != Node.ELEMENT_NODE || !NOTE_NAME.equals(name)) {
			return false;
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("try process Note: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node));
		}

		lsi.note = XMLUtil.processText(node);
		return true;
	}

	static boolean processStatus(Node node, LineStatusInfo lsi) {
		int type = node.getNodeType();
		String name = node.getNodeName();

		if (type != Node.ELEMENT_NODE || !STATUS_NAME.equals(name)) {
			return false;
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("try process Status: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node)
					   + ", cnt=" + lsi.statusCnt);
		}

		// statusCnt is kept per LineStatusInfo, so a second status in the same tuple throws and
		// the whole document is rejected, not just this tuple.
		if (lsi.statusCnt != 0) {
			throw new IllegalArgumentException("invalid Node: more than one Status element");
		}
		lsi.statusCnt = 1;

		NodeList children = node.getChildNodes();

		int len = children.getLength();
		// Direct children named basic or rpid:activeIdle fill the matching field, a repeated one
		// overwrites the earlier value, and other children are ignored.
		for (int i = 0; i < len; i++) {
			Node child = children.item(i);
			
			if (!processBasic(child, lsi)) {
				processActiveIdle(child, lsi);
			}
		}

		return true;
	}

	static boolean processBasic(Node node, LineStatusInfo lsi) {
		int type = node.getNodeType();
		String name = node.getNodeName();

		if (type != Node.ELEMENT_NODE || !BASIC_NAME.equals(name)) {
			return false;
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("try process Basic: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node));
		}


		lsi.basic = XMLUtil.processText(node);

		return true;
	}

	static boolean processActiveIdle(Node node, LineStatusInfo lsi) {
		int type = node.getNodeType();
		String name = node.getNodeName();

		if (type != Node.ELEMENT_NODE || !ACTIVE_IDLE_NAME.equals(name)) {
			return false;
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("try process ActiveIdle: name=" + name
					   + ", type=" + XMLUtil.getTypeName(node));
		}


		lsi.activeIdle = XMLUtil.processText(node);

		return true;
	}

}
