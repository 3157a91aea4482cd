package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.impl.ds.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DialogProcessor provides utility methods to process XML docuemnt.
 */
public final class DialogProcessor {

    /**
     * Static utility only, never instantiated.
     */
    private DialogProcessor() {
    }

    /**
     * Get a CallInfo object by parsing a XML document String.
     * 
     * @param parser
     *            XML parser
     * @param body
     *            MESSAGE dialog body
     * @return the call info extracted from the document, or null if parsing or
     *         processing fails
     */
    public static CallInfo getCallInfo(final DocumentBuilder parser, final String body) {
        // Perform sanity check on the input argument
        if (parser == null) {
            // Null arguments throw here, outside the try, instead of turning into a null result.
            throw new NullPointerException("illegal null parser");
        }
        if (body == null) {
            throw new NullPointerException("illegal null body");
        }

        // Try to parse the body into a JAXP document
        Document document = null;
        InputStream is = null;
        try {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1("try to parse " + body);
            }
            is = new ByteArrayInputStream(body.getBytes());
            document = parser.parse(is);
            // Log the body/document for feasible report
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(document + " is well-formed." + Log.LINE_SEPARATOR
                        + XMLUtil.dumpNode(document));
            }
            // The extracted info is returned without validate() being called here.
            return getCallInfo(document);
        } catch (Exception e) {
            Log.log("XML_PARSING_ERROR", new Object[] { body, e });
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Suppress
                }
            }
        }
        // Reached only after a failure. A non-null document means parsing succeeded and extraction
        // rejected it, so the parsed tree is logged as well.
        if (document != null) {
            Log.log("XML_INCORRECT_DOCUMENT", new Object[] { XMLUtil.dumpNode(document) });
        }
        return null;
    }

    /**
     * Extract call information in a Document, which is a JAXP representation of
     * XML document.
     * 
     * @param document
     *            the XML document
     */
    static CallInfo getCallInfo(final Document document) {
        // Perform sanity check on the input argument
        if (document == null) {
            throw new NullPointerException("illegal null document");
        }

        // Process the Root node
        final NodeList children = document.getChildNodes();
        // A DOM document's children include comments, processing instructions and a doctype. Any
        // of these beside the root element gets the document rejected here.
        if (children.getLength() != 1) {
            throw new IllegalArgumentException("document.getChildNodes, len="
                    + children.getLength());
        }
        final Node child = children.item(0);
        return processRoot(child);
    }

    /**
     * Process a node as the Root node of the dialog document.
     */
    static CallInfo processRoot(final Node node) {
        // Perform sanity check on the input argument
        if (node == null) {
            throw new NullPointerException("illegal null node");
        }
        final int type = node.getNodeType();
        final String name = node.getNodeName();

        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("try to process Root: name=" + name + ", type="
                    + XMLUtil.getTypeName(node));
        }

        // The node should be of type Node.ELEMENT_NODE for dialog document
        if (type != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("invalid Node type: type=" + XMLUtil.getTypeName(node)
                    + ", name=" + name);
        }

        // Dispatch to detailed message handlers
        final Element element = (Element) node;

        // Event: ActiveEvent (cisco-csta-ext:ActiveEvent)
        if ("cisco-csta-ext:ActiveEvent".equals(name)) {
            return processConnectionActive(element);
        }

        // Event: ConnectionCleared (ConnectionClearedEvent)
        if ("ConnectionClearedEvent".equals(name)) {
            return processConnectionCleared(element);
        }

        // Event: ConnectionFailed (FailedEvent)
        if ("FailedEvent".equals(name)) {
            return processConnectionFailed(element);
        }

        // Event: ConnectionHold (HeldEvent)
        if ("HeldEvent".equals(name)) {
            return processConnectionHeld(element);
        }

        // Event: ConnectionOffered (OfferedEvent)
        if ("OfferedEvent".equals(name)) {
            return processConnectionOffered(element);
        }

        // Event: ConnectionOriginated (OriginatedEvent)
        if ("OriginatedEvent".equals(name)) {
            return processConnectionOriginated(element);
        }

        // Event: ConnectionRinging (DeliveredEvent)
        if ("DeliveredEvent".equals(name)) {
            return processConnectionRinging(element);
        }

        // Event: ConnectionUnhold (RetrievedEvent)
        if ("RetrievedEvent".equals(name)) {
            return processConnectionUnhold(element);
        }

        // Event: CallAnswered (EstablishedEvent)
        if ("EstablishedEvent".equals(name)) {
            return processCallAnswered(element);
        }

        // Event: CallDropped (CallClearedEvent)
        if ("CallClearedEvent".equals(name)) {
            return processCallDropped(element);
        }

        // Event: CallTransfered (TransferedEvent)
        if ("TransferedEvent".equals(name)) {
            // The match uses this exact spelling, so the incoming root name must be
            // "TransferedEvent".
            return processCallTransfered(element);
        }

        // Event: CallConferenced (ConferencedEvent)
        if ("ConferencedEvent".equals(name)) {
            return processCallConferenced(element);
        }

        // Unknown root names are rejected rather than ignored. getCallInfo(parser, body) turns
        // this into a null result.
        throw new IllegalArgumentException("invalid Node name: type=" + XMLUtil.getTypeName(node)
                + ", name=" + name);
    }

    /**
     * Process an Element node containing ActiveEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionActive(final Element element) {
        // Get the global call Id
        final Element privateElement = getPrivateElement(element);
        // Unlike the other handlers, every field of this event, including gcId and source, comes
        // from the private extension data rather than from a connection element.
        String gcId = getString(privateElement, "cisco-csta-ext:gcid");

        // Get the source address
        String source = getString(privateElement, "connectionAddress", "deviceIdentifier");

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionActive event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionActiveInfo info = new CallConnectionActiveInfo(gcId, source);

        // Get calling, called and last-redirect address
        info.callingAddress = getString(privateElement, "cisco-csta-ext:callingDirectoryNumber");
        info.calledAddress = getString(privateElement, "cisco-csta-ext:calledDirectoryNumber");
        // The last-redirect number is read under the private element here, not under the root as
        // in the Offered event.
        info.lastRedirectAddress = getString(privateElement, "lastRedirectionDevice", "numberDialed");

        // Add extended info - originalCalledAddress, parentGCID, CallType
        info.originalCalledAddress = getString(privateElement, "originalCalledAddress");
        info.parentGlobalCallId = getString(privateElement, "cisco-csta-ext:parentGCID");
        info.type = getString(privateElement, "cisco-csta-ext:callType");

        return info;
    }

    /**
     * Process an Element node containing ConnectionClearedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionCleared(final Element element) {
        // Get the droppedConnection node
        Element connElement = XMLUtil.getChildElement(element, "droppedConnection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Get cause code of the event
        final String cause = getCause(element);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            // gcId and source come from droppedConnection, while cause is read directly under the
            // root element.
            Log.debug1("ConnectionCleared event: gcId=" + gcId + ", source=" + source + ", cause="
                    + cause);
        }

        // Create CallInfo instance
        CallConnectionDisconnectedInfo info = new CallConnectionDisconnectedInfo(gcId, source, cause);
        return info;
    }

    /**
     * Process an Element node containing FailedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionFailed(final Element element) {
        // Get the failedConnection node
        Element connElement = XMLUtil.getChildElement(element, "failedConnection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Get cause code of the event
        final String cause = getCause(element);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            // gcId and source come from failedConnection. Cause, calling and called addresses are
            // read directly under the root element.
            Log.debug1("ConnectionFailed event: gcId=" + gcId + ", source=" + source + ", cause="
                    + cause);
        }

        // Create CallInfo instance
        CallConnectionFailedInfo info = new CallConnectionFailedInfo(gcId, source, cause);

        // Get calling and called address info
        info.callingAddress = getCallingAddress(element);
        info.calledAddress = getCalledAddress(element);
        return info;
    }

    /**
     * Process an Element node containing HeldEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionHeld(final Element element) {
        // Get the heldConnection node
        final Element connElement = XMLUtil.getChildElement(element, "heldConnection");
        // The calling and called numbers of a held connection come from this private data, not
        // from the root's callingDevice and calledDevice as in the other connection events.
        final Element privateElement = getPrivateElement(element);
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionHeld event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionHoldInfo info = new CallConnectionHoldInfo(gcId, source);

        // Get calling and called address info
        info.callingAddress = getString(privateElement, "cisco-csta-ext:callingDirectoryNumber");
        info.calledAddress = getString(privateElement, "cisco-csta-ext:calledDirectoryNumber");

        return info;
    }

    /**
     * Process an Element node containing ConnectionOfferedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionOffered(final Element element) {
        // Get the offeredConnection node
        Element connElement = XMLUtil.getChildElement(element, "offeredConnection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionOffered event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionOfferedInfo info = new CallConnectionOfferedInfo(gcId, source);

        // Get calling, called and last-redirect address info
        info.callingAddress = getCallingAddress(element);
        info.calledAddress = getCalledAddress(element);
        info.lastRedirectAddress = getLastRedirectAddress(element);

        // Get extension data
        Element privateElement = getPrivateElement(element, "cisco-csta-ext:OfferedPrivate");
        // All three extension fields are read from the single cisco-csta-ext:OfferedPrivate
        // element.
        info.originalCalledAddress = getString(privateElement, "originalCalledAddress");
        info.parentGlobalCallId = getString(privateElement, "cisco-csta-ext:parentGCID");
        info.type = getString(privateElement, "cisco-csta-ext:callType");
        return info;
    }

    /**
     * Process an Element node containing ConnectionOriginatedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionOriginated(final Element element) {
        // Get the originatedConnection node
        Element connElement = XMLUtil.getChildElement(element, "originatedConnection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionOriginated event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionOriginatedInfo info = new CallConnectionOriginatedInfo(gcId, source);

        // Get calling and called address info
        info.callingAddress = getCallingAddress(element);
        info.calledAddress = getCalledAddress(element);

        // Get extension data
        Element privateElement = getPrivateElement(element, "cisco-csta-ext:originatedPrivate");
        // Originated carries no originalCalledAddress, only the parent call id and the call type.
        info.parentGlobalCallId = getString(privateElement, "cisco-csta-ext:parentGCID");
        info.type = getString(privateElement, "cisco-csta-ext:callType");
        return info;
    }

    /**
     * Process an Element node containing ConnectionRingingEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionRinging(final Element element) {
        // Get the connection node
        Element connElement = XMLUtil.getChildElement(element, "connection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionRinging event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionRingingInfo info = new CallConnectionRingingInfo(gcId, source);

        // Get calling and called address info
        info.callingAddress = getCallingAddress(element);
        info.calledAddress = getCalledAddress(element);

        // Ringing takes its extension fields from cisco-csta-ext:deliveredPrivate.
        Element privateElement = getPrivateElement(element, "cisco-csta-ext:deliveredPrivate");
        info.parentGlobalCallId = getString(privateElement, "cisco-csta-ext:parentGCID");
        info.type = getString(privateElement, "cisco-csta-ext:callType");
        return info;
    }

    /**
     * Process an Element node containing ConnectionUnholdEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processConnectionUnhold(final Element element) {
        // Get the retrievedConnection node
        Element connElement = XMLUtil.getChildElement(element, "retrievedConnection");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Get the source address
        final String source = getSourceAddress(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("ConnectionUnhold event: gcId=" + gcId + ", source=" + source);
        }

        // Create CallInfo instance
        CallConnectionUnholdInfo info = new CallConnectionUnholdInfo(gcId, source);
        // Unhold carries only gcId and source, with no addresses or cause.
        return info;
    }

    /**
     * Process an Element node containing CallAnsweredEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processCallAnswered(final Element element) {
        // Get the establishedConnection node
        Element connElement = XMLUtil.getChildElement(element, "establishedConnection");

        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            // CallAnswered has no source address; only gcId comes from establishedConnection.
            Log.debug1("CallAnswered event: gcId=" + gcId);
        }

        // Create CallInfo instance
        CallAnsweredInfo info = new CallAnsweredInfo(gcId);

        // Get calling and called address info
        info.callingAddress = getCallingAddress(element);
        info.calledAddress = getCalledAddress(element);

        return info;
    }

    /**
     * Process an Element node containing CallClearedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processCallDropped(final Element element) {
        // Get the clearedCall node
        Element connElement = XMLUtil.getChildElement(element, "clearedCall");
        // Get the global call Id
        final String gcId = getGlobalCallId(connElement);
        // Get cause code of the event
        String cause = getCause(element);

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            // Only gcId and cause are carried. Cause is read under the root, not under
            // clearedCall.
            Log.debug1("CallDropped event: gcId=" + gcId + " cause=" + cause);
        }

        // Create CallInfo instance
        CallDroppedInfo info = new CallDroppedInfo(gcId, cause);

        return info;
    }

    /**
     * Process an Element node containing CallTransferedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processCallTransfered(final Element element) {
        // Get the survived globalCallId
        Element tmpElement = XMLUtil.getChildElement(element, "primaryOldCall");
        // The surviving call id is the callID of primaryOldCall.
        final String survivedGlobalCallId = getGlobalCallId(tmpElement);

        // Get the transferor
        String transferor = getString(element, "transferringDevice", "deviceIdentifier");

        // Get the transferTarget
        String transferTarget = getString(element, "transferredToDevice", "deviceIdentifier");

        // Get the transferee
        tmpElement = XMLUtil.getChildElement(element, "transferredConnections");
        // Only one connectionListItem is looked up. The transferee and both call ids come from it.
        tmpElement = XMLUtil.getChildElement(tmpElement, "connectionListItem");
        String transferee = getString(tmpElement, "endpoint", "deviceID");

        // Get all global call Ids invloved
        final String[] gcIds = new String[2];
        // Index 0 holds the new connection's call id and index 1 the old one.
        // CallTransferredInfo.validate requires exactly these two slots.
        gcIds[0] = getString(tmpElement, "newConnection", "callID");
        gcIds[1] = getString(tmpElement, "oldConnection", "callID");

        // Log the key information elicited
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("CallTransfered event: survivedGCId=" + survivedGlobalCallId
                    + Log.LINE_SEPARATOR + "transferor=" + transferor + ", transferee=" + transferee
                    + ", transferTarget=" + transferTarget + Log.LINE_SEPARATOR + "gcIds=[ "
                    + gcIds[0] + ", " + gcIds[1] + ']');
        }

        // Create CallInfo instance
        CallTransferredInfo info = new CallTransferredInfo(survivedGlobalCallId);
        // The constructor passes the id only to CallInfo and leaves survivedGlobalCallId null, so
        // it is set here. CallMergingInfo.validate fails without it.
        info.survivedGlobalCallId = survivedGlobalCallId;
        info.transferor = transferor;
        info.transferee = transferee;
        info.transferTarget = transferTarget;
        info.allGlobalCallIds = gcIds;
        return info;
    }

    /**
     * Process an Element node containing CallConferencedEvent.
     * 
     * @param element
     *            the Root element
     * @return a call info container which contains all necessary information
     */
    static CallInfo processCallConferenced(final Element element) {
        // Get the survived globalCallId
        Element tmpElement = XMLUtil.getChildElement(element, "primaryOldCall");
        final String survivedGlobalCallId = getGlobalCallId(tmpElement);

        // Get the controller
        final String controller = getString(element, "conferencingDevice", "deviceIdentifier");

        // Get all old connections involved
        tmpElement = XMLUtil.getChildElement(element, "conferenceConnections");
        // The newConnection lookup below is made under this same connectionListItem.
        tmpElement = XMLUtil.getChildElement(tmpElement, "connectionListItem");
        List oldConnections = XMLUtil.getAllCallConnectionPairs(tmpElement, "oldConnection",
                "callID", "deviceID");

        // Log the key information elicited for diagnosiability
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2("Process conference, controller=" + controller + ", survived gcId="
                    + survivedGlobalCallId + Log.LINE_SEPARATOR + oldConnections);
        }

        // Get the new participant involved
        final String[] gcIds = { survivedGlobalCallId, null };
        // Every old connection must carry the survived call id, otherwise the event is logged and
        // rejected. A null survived id fails every comparison.
        Iterator iterator = oldConnections.iterator();
        while (iterator.hasNext()) {
            CallConnectionPair ccp = (CallConnectionPair) iterator.next();
            // Verify oldConnections: they should have the same globalCallId
            // as the survived one
            if (!ccp.getGlobalCallId().equals(survivedGlobalCallId)) {
                final String msg = "Illegal new participant " + ccp.toString() + " in "
                        + Log.LINE_SEPARATOR + oldConnections;
                Log.log(msg);
                throw new IllegalArgumentException(msg);
            }
            // Remove the controller from the oldConnections
            if (ccp.getDN().equals(controller)) {
                // Removes every entry for the controller, so the controller appears only once, at
                // the head of participants. Relies on the returned list supporting
                // Iterator.remove.
                iterator.remove();
            }
        }
        // Find the newly established connection
        tmpElement = XMLUtil.getChildElement(tmpElement, "newConnection");
        // gcIds becomes {survived id, call id of the new connection}.
        gcIds[1] = getGlobalCallId(tmpElement);
        final String newParticipant = getSourceAddress(tmpElement);
        // Verify newParticipant is not empty and different from controller
        if (newParticipant != null && !newParticipant.equals(controller)) {
            // Create an array to hold all the DNs invloved
            String[] participants = new String[oldConnections.size() + 2];
            // Holds the controller, then the remaining old DNs, then the new participant, so the
            // size is remaining + 2. Example: controller 1000, old connections [1000, 2000] and
            // new 3000 give [1000, 2000, 3000].
            int index = 0;
            participants[index++] = controller;
            Iterator indexIterator = oldConnections.iterator();
            while (indexIterator.hasNext()) {
                CallConnectionPair ccp = (CallConnectionPair) indexIterator.next();
                participants[index++] = ccp.getDN();
            }
            participants[index] = newParticipant;

            // Create CallInfo instance
            CallConferencedInfo info = new CallConferencedInfo(survivedGlobalCallId);
            // Set directly because the constructor leaves it null.
            info.survivedGlobalCallId = survivedGlobalCallId;
            info.allGlobalCallIds = gcIds;
            info.controller = controller;
            // The typed toArray keeps the result a CallConnectionPair[], so the cast succeeds.
            info.oldConnections = (CallConnectionPair[]) (oldConnections
                    .toArray(new CallConnectionPair[oldConnections.size()]));
            info.newParticipant = newParticipant;
            info.participants = participants;
            return info;
        } else {
            // A missing new participant, or one equal to the controller, is logged and thrown, and
            // nothing is returned.
            String msg = "CME error! Illegal new newParticipant" + newParticipant;
            IllegalArgumentException iaEx = new IllegalArgumentException(msg);
            Log.log(msg, new Object[] { iaEx });
            // For debug convenience at the second debug level
            if (Log.isEnabled(Log.DEBUG2)) {
                // At debug level 9 the exception is logged again with its trace.
                Log.debug2(msg, iaEx);
            }
            throw iaEx;
        }

    }

    // Get the Element called "private"
    private static Element getPrivateElement(final Element element) {
        // A null root throws here. Missing intermediate elements are left to
        // XMLUtil.getChildElement.
        if (element == null)
            throw new NullPointerException("illegal null element");
        // Path under the root: extensions/privateData/private.
        Element tmp = XMLUtil.getChildElement(element, "extensions");
        tmp = XMLUtil.getChildElement(tmp, "privateData");
        tmp = XMLUtil.getChildElement(tmp, "private");
        return tmp;
    }

    // Get the Element called name under "private"
    private static Element getPrivateElement(final Element element, final String name) {
        if (element == null)
            throw new NullPointerException("illegal null element");
        if (name == null)
            throw new NullPointerException("illegal null name");
        Element tmp = XMLUtil.getChildElement(element, "extensions");
        tmp = XMLUtil.getChildElement(tmp, "privateData");
        tmp = XMLUtil.getChildElement(tmp, "private");
        // Adds one more level, the named child of private.
        tmp = XMLUtil.getChildElement(tmp, name);
        return tmp;
    }

    // Get global call Id of the specified connection
    private static String getGlobalCallId(final Element element) {
        // The call id is the callID child of the connection element.
        return getString(element, "callID");
    }

    // Get source address of the specified connection
    private static String getSourceAddress(final Element element) {
        // The source address is the deviceID child of the connection element.
        return getString(element, "deviceID");
    }

    // Get cause code of the event
    private static String getCause(final Element element) {
        return getString(element, "cause");
    }

    // Get calling address info from the event
    private static String getCallingAddress(final Element element) {
        return getString(element, "callingDevice", "deviceIdentifier");
    }

    // Get called address info from the event
    private static String getCalledAddress(final Element element) {
        return getString(element, "calledDevice", "deviceIdentifier");
    }

    // Get last redir address info from the event
    private static String getLastRedirectAddress(final Element element) {
        return getString(element, "lastRedirectionDevice", "numberDialed");
    }

    // Get a String from a named Element under another named element
    private static String getString(final Element element, final String name1, final String name2) {
        // Two-level path: the text of name2 under name1 under element.
        Element tmp = XMLUtil.getChildElement(element, name1);
        return getString(tmp, name2);
    }

    // Get a String from a named Element directly under an element
    private static String getString(final Element element, final String name) {
        Element tmp = XMLUtil.getChildElement(element, name);
        // The text is whatever XMLUtil.processText yields for the named child.
        return XMLUtil.processText(tmp);
    }

}
