/*
 * Each test hands one XML string and a parser from XMLUtil to DialogProcessor or
 * LineStatusProcessor. For the CSTA events, the root element decides which info class comes back,
 * and a null result marks a document the processors reject as a whole.
 */
package com.cisco.jasmin.impl.ds.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * CSTA and PIDF documents read through DialogProcessor and LineStatusProcessor, which rest on XMLUtil.
 */
public class XmlProcessingTest {

	private static CallInfo dialog(String xml) {
		return DialogProcessor.getCallInfo(XMLUtil.getXMLParser(), xml);
	}

	@Test
	public void offeredEventReadsConnectionDevicesAndPrivateData() {
		// The callID text " 77 " comes back as 77, so element text is trimmed. The source address
		// is the offered connection's deviceID, and the parent call ID is read from the prefixed
		// element inside the private data.
		CallConnectionOfferedInfo info = (CallConnectionOfferedInfo) dialog("<OfferedEvent>"
				+ "<offeredConnection><callID> 77 </callID><deviceID>1000</deviceID></offeredConnection>"
				+ "<callingDevice><deviceIdentifier>2000</deviceIdentifier></callingDevice>"
				+ "<calledDevice><deviceIdentifier>1000</deviceIdentifier></calledDevice>"
				+ "<extensions><privateData><private><cisco-csta-ext:OfferedPrivate>"
				+ "<cisco-csta-ext:parentGCID>55</cisco-csta-ext:parentGCID>"
				+ "</cisco-csta-ext:OfferedPrivate></private></privateData></extensions></OfferedEvent>");
		assertTrue(info.validate());
		assertEquals("77", info.getGlobalCallId());
		assertEquals("1000", info.getSourceAddress());
		assertEquals("2000", info.getCallingAddress());
		assertEquals("55", info.getParentGlobalCallId());
		assertNull("missing child elements give null", info.getLastRedirectAddress());
	}

	/**
	 * Of the three old connections, the controller 1000 and the blank deviceID are dropped,
	 * leaving only 2000. Participants still list 1000, 2000 and 3000 without the blank. Call ID 9,
	 * seen four times, appears once, ahead of 10.
	 */
	@Test
	public void conferencedEventDropsControllerFromOldConnections() {
		CallConferencedInfo info = (CallConferencedInfo) dialog("<ConferencedEvent>"
				+ "<primaryOldCall><callID>9</callID><deviceID>1000</deviceID></primaryOldCall>"
				+ "<conferencingDevice><deviceIdentifier>1000</deviceIdentifier></conferencingDevice>"
				+ "<conferenceConnections><connectionListItem>"
				+ "<oldConnection><callID>9</callID><deviceID>1000</deviceID></oldConnection>"
				+ "<oldConnection><callID>9</callID><deviceID>2000</deviceID></oldConnection>"
				+ "<oldConnection><callID>9</callID><deviceID> </deviceID></oldConnection>"
				+ "<newConnection><callID>10</callID><deviceID>3000</deviceID></newConnection>"
				+ "</connectionListItem></conferenceConnections></ConferencedEvent>");
		assertArrayEquals(new String[] { "1000", "2000", "3000" }, info.getParticipants());
		assertEquals(1, info.getOldConnections().length);
		assertArrayEquals(new String[] { "9", "10" }, info.getAllGlobalCallIds());
	}

	/**
	 * An old connection with call ID 8 under primary call 9 makes the whole event null, not just
	 * that entry.
	 */
	@Test
	public void oldConnectionOfAnotherCallRejectsConference() {
		assertNull(dialog("<ConferencedEvent><primaryOldCall><callID>9</callID></primaryOldCall>"
				+ "<conferencingDevice><deviceIdentifier>1000</deviceIdentifier></conferencingDevice>"
				+ "<conferenceConnections><connectionListItem>"
				+ "<oldConnection><callID>8</callID><deviceID>2000</deviceID></oldConnection>"
				+ "</connectionListItem></conferenceConnections></ConferencedEvent>"));
	}

	/**
	 * An unclosed root gives null rather than an exception.
	 */
	@Test
	public void unknownRootOrBrokenXmlGiveNull() {
		assertNull(dialog("<SomethingElse/>"));
		assertNull(dialog("<OfferedEvent>"));
	}

	/**
	 * Each tuple becomes one node. The presence entity becomes the address and the note is
	 * trimmed. The second tuple hangs off getNext, and its own getNext is null, which ends the
	 * list.
	 */
	@Test
	public void presenceTuplesFormAList() {
		LineStatusInfo lsi = LineStatusProcessor.getLineStatusInfo(XMLUtil.getXMLParser(),
				"<presence entity=\"sip:1000@cm\"><tuple id=\"a\"><status><basic>open</basic>"
						+ "<rpid:activeIdle>idle</rpid:activeIdle></status><note> on hook </note></tuple>"
						+ "<tuple id=\"b\"><status><basic>closed</basic></status></tuple></presence>");
		assertEquals("sip:1000@cm", lsi.getAddress());
		assertEquals("open", lsi.getBasic());
		assertEquals("idle", lsi.getActiveIdle());
		assertEquals("on hook", lsi.getNote());
		assertEquals("closed", lsi.getNext().getBasic());
		assertNull(lsi.getNext().getNext());
	}

	/**
	 * A second status inside one tuple rejects the whole document, not only that tuple.
	 */
	@Test
	public void secondStatusInTupleRejectsDocument() {
		assertNull(LineStatusProcessor.getLineStatusInfo(XMLUtil.getXMLParser(),
				"<presence><tuple><status><basic>open</basic></status><status/></tuple></presence>"));
	}

	/**
	 * The root is spelled TransferedEvent. A blank new callID leaves the info valid but without a
	 * consult call ID.
	 */
	@Test
	public void transferWithBlankNewCallIdHasNoConsultCall() {
		CallTransferredInfo info = (CallTransferredInfo) dialog("<TransferedEvent>"
				+ "<primaryOldCall><callID>9</callID></primaryOldCall><transferredConnections><connectionListItem>"
				+ "<newConnection><callID> </callID></newConnection><oldConnection><callID>9</callID></oldConnection>"
				+ "</connectionListItem></transferredConnections></TransferedEvent>");
		assertTrue(info.validate());
		assertNull(info.getConsultGlobalCallId());
	}
}
