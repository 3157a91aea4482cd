package com.cisco.jasmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;

import org.junit.After;
import org.junit.Test;

import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConferencedEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallTransferCompleteEvent;
import com.cisco.jasmin.events.CallTransferredEvent;
import com.cisco.jasmin.events.DTMFReceivedEvent;
import com.cisco.jasmin.events.LineIdleEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineInUseEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.ProviderInServiceEvent;
import com.cisco.jasmin.events.ProviderOutOfServiceEvent;
import com.cisco.jasmin.events.ProviderShutdownEvent;

import controller.ControllerStandIn;

/**
 * Mode 0, under the controlling call server (the controller stand-in): J1 keepalive registration, J3 line
 * registration, J12 line and call monitoring (and the mode-0 incoming call, offered once both its INVITE and the
 * controller's OfferedEvent have come), J9 DTMF and J11 transfer on a mode-0 call.
 */
public class Mode0Test extends ProviderFixture {
	private static final String PIDF = "application/pidf+xml";
	private static final String CSTA = "application/csta+xml";

	private static final String SDP = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";

	private ControllerStandIn controller;
	/** The peer's INVITE of the mode-0 incoming call and the provider's 200 to it. */
	private String invite;
	private String ok;

	private Properties mode0(boolean ignoreRegistration) {
		return mode0(controller.getPort(), ignoreRegistration);
	}

	private Properties mode0(int controllerPort, boolean ignoreRegistration) {
		Properties p = mode1(controllerPort);
		p.setProperty(KEY + "mode", "0");
		p.setProperty(KEY + "controllerName", "jasmin");
		p.setProperty(KEY + "sessionServer", "jasmin-session");
		p.setProperty(KEY + "keepAliveTimeInterval", "120");
		p.setProperty(KEY + "user", "jasmin");
		p.setProperty(KEY + "password", "secret");
		p.setProperty(KEY + "ignoreRegistration", Boolean.toString(ignoreRegistration));
		return p;
	}

	@After
	public void closeController() {
		shutdown();
		if (controller != null) {
			controller.close();
		}
	}

	private ProviderOutOfServiceEvent awaitOutOfService(int cause) throws InterruptedException {
		ProviderOutOfServiceEvent e;
		do {
			e = await(ProviderOutOfServiceEvent.class, 5000);
		} while (e != null && e.getCause() != cause);
		return e;
	}

	private static String presence(String dn, String basic, String activeIdle) {
		return "<presence entity=\"sip:" + dn + "@127.0.0.1\"><tuple id=\"1\"><status><basic>" + basic + "</basic>"
				+ (activeIdle == null ? "" : "<rpid:activeIdle>" + activeIdle + "</rpid:activeIdle>")
				+ "</status></tuple></presence>";
	}

	private static String connection(String name, String gcId, String dn) {
		return "<" + name + "><callID>" + gcId + "</callID><deviceID>" + dn + "</deviceID></" + name + ">";
	}

	private static String device(String name, String dn) {
		return "<" + name + "><deviceIdentifier>" + dn + "</deviceIdentifier></" + name + ">";
	}

	private static String offered(String gcId, String calling, String called) {
		return "<OfferedEvent>" + connection("offeredConnection", gcId, called) + device("callingDevice", calling)
				+ device("calledDevice", called) + "</OfferedEvent>";
	}

	/**
	 * A mode-0 incoming call from the peer to the local line 1000 (registered, dialog-monitored), offered once both its
	 * INVITE with Cisco-Gcid and the controller's OfferedEvent have come, then answered and ACKed; returns the local connection.
	 */
	private Connection answeredIncomingCall(SipPeer peer) throws Exception {
		start(mode0(false));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		provider.register("1000");
		provider.getLine("1000").addCallListener((CallListener) listener);
		assertNotNull(controller.awaitSubscribe("1000", "dialog", 1, 5000));
		invite = peer.request("INVITE", "1000", "m0-" + System.nanoTime() + "@peer", "Cisco-Gcid: 88\r\n", "application/sdp", SDP);
		peer.send(invite);
		assertNotNull(peer.expect("100", 5000));
		assertNull(await(CallConnectionOfferedEvent.class, 300));
		controller.notify("1000", "dialog", CSTA, offered("88", "peer", "1000"));
		Connection con = await(CallConnectionOfferedEvent.class, 5000).getConnection();
		media(con.getMediaTerminal(), 30000, listener);
		con.accept();
		con.answer();
		ok = peer.expect("200", 5000);
		assertNotNull(ok);
		peer.send(inDialog(peer, "ACK", 1, "", null, null));
		assertNotNull(await(MediaStartedEvent.class, 5000));
		return con;
	}

	/** A request from the peer inside the dialog of its INVITE. */
	private String inDialog(SipPeer peer, String method, int cseq, String extra, String contentType, String body) {
		return peer.inDialog(method, SipPeer.contact(ok), SipPeer.header(invite, "From"), SipPeer.header(ok, "To"),
				SipPeer.header(ok, "Call-ID"), cseq, extra, contentType, body);
	}

	@Test
	public void keepaliveRegistrationPutsTheProviderInServiceAndShutdownUnregistersThenRestart() throws Exception {
		controller = new ControllerStandIn(0, "jasmin", "secret");
		start(mode0(true));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		assertTrue(controller.isRegistered("jasmin"));
		Request answered = controller.awaitRegister("jasmin", 2, 1000);
		assertNotNull(answered.getHeader(AuthorizationHeader.NAME));

		provider.shutdown();
		assertNotNull(await(ProviderShutdownEvent.class, 5000));
		Request unregister = controller.awaitRegister("jasmin", 3, 5000);
		assertEquals(0, ((ContactHeader) unregister.getHeader(ContactHeader.NAME)).getExpires());
		assertFalse(controller.isRegistered("jasmin"));

		start(mode0(true));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
	}

	@Test
	public void keepaliveWithoutReferenceIdOrRefusedLeavesTheProviderOutOfService() throws Exception {
		controller = new ControllerStandIn(0);
		controller.setReferenceId(null);
		Properties p = mode0(true);
		p.setProperty(KEY + "keepAliveTimeInterval", "1");
		start(p);
		assertNotNull(awaitOutOfService(ProviderOutOfServiceEvent.Cause.IMPLEMENTATION_ERROR));
		controller.setReferenceId("ref-1");
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		controller.setRefuse(403);
		assertNotNull(awaitOutOfService(ProviderOutOfServiceEvent.Cause.REGISTRATION_ERROR));
	}

	@Test
	public void localLineRegistersAtTheRegistrarThenSubscribesAndGoesInAndOutOfService() throws Exception {
		controller = new ControllerStandIn(0, "jasmin", "secret");
		start(mode0(false));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		provider.register("1000");
		provider.getLine("1000").addLineListener((LineListener) listener);
		assertNotNull(await(LineInServiceEvent.class, 5000));
		assertTrue(controller.isRegistered("1000"));
		assertNotNull(controller.awaitSubscribe("1000", "presence", 1, 5000));

		provider.unregister("1000");
		assertNotNull(await(LineOutOfServiceEvent.class, 5000));
		Request unregister = controller.awaitRegister("1000", 3, 5000);
		assertEquals(0, ((ContactHeader) unregister.getHeader(ContactHeader.NAME)).getExpires());
	}

	@Test
	public void remoteLineIsMonitoredThroughPresenceAndDialogNotifies() throws Exception {
		controller = new ControllerStandIn(0);
		start(mode0(true));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		Line line = provider.getLine("2000");
		line.addLineListener((LineListener) listener);
		line.addCallListener((CallListener) listener);
		assertNotNull(controller.awaitSubscribe("2000", "presence", 1, 5000));
		assertNotNull(controller.awaitSubscribe("2000", "dialog", 1, 5000));

		assertEquals(200, controller.notify("2000", "presence", PIDF, presence("2000", "Open", "idle")));
		assertNotNull(await(LineInServiceEvent.class, 5000));
		assertNotNull(await(LineIdleEvent.class, 5000));
		controller.notify("2000", "presence", PIDF, presence("2000", "Open", "active"));
		assertNotNull(await(LineInUseEvent.class, 5000));
		controller.notify("2000", "presence", PIDF, presence("2000", "Closed", null));
		assertNotNull(await(LineOutOfServiceEvent.class, 5000));

		assertEquals(200, controller.notify("2000", "dialog", CSTA, offered("77", "3000", "2000")));
		CallConnectionOfferedEvent offered = await(CallConnectionOfferedEvent.class, 5000);
		assertEquals("2000", offered.getConnection().getLine().getDN());
		controller.notify("2000", "dialog", CSTA, "<EstablishedEvent>" + connection("establishedConnection", "77", "2000")
				+ device("callingDevice", "3000") + device("calledDevice", "2000") + "</EstablishedEvent>");
		assertNotNull(await(CallAnsweredEvent.class, 5000));
		controller.notify("2000", "dialog", CSTA, "<cisco-csta-ext:ActiveEvent><extensions><privateData><private>"
				+ "<cisco-csta-ext:gcid>77</cisco-csta-ext:gcid>" + device("connectionAddress", "2000")
				+ "</private></privateData></extensions></cisco-csta-ext:ActiveEvent>");
		assertEquals(CallConnectionActiveEvent.Cause.ANSWERED, await(CallConnectionActiveEvent.class, 5000).getCause());
		controller.notify("2000", "dialog", CSTA, "<HeldEvent>" + connection("heldConnection", "77", "2000") + "</HeldEvent>");
		assertNotNull(await(CallConnectionHoldEvent.class, 5000));
		controller.notify("2000", "dialog", CSTA,
				"<RetrievedEvent>" + connection("retrievedConnection", "77", "2000") + "</RetrievedEvent>");
		assertEquals(CallConnectionActiveEvent.Cause.UNHOLD, await(CallConnectionActiveEvent.class, 5000).getCause());
		controller.notify("2000", "dialog", CSTA, "<TransferedEvent><primaryOldCall><callID>77</callID></primaryOldCall>"
				+ device("transferringDevice", "2000") + device("transferredToDevice", "4000")
				+ "<transferredConnections><connectionListItem><endpoint><deviceID>3000</deviceID></endpoint>"
				+ "<newConnection><callID>77</callID></newConnection><oldConnection><callID>78</callID></oldConnection>"
				+ "</connectionListItem></transferredConnections></TransferedEvent>");
		CallTransferredEvent transferred = await(CallTransferredEvent.class, 5000);
		assertEquals("4000", transferred.getTransferTarget());
		// a blank new call id leaves the transfer without a consult call
		controller.notify("2000", "dialog", CSTA, "<TransferedEvent><primaryOldCall><callID>77</callID></primaryOldCall>"
				+ device("transferringDevice", "2000") + device("transferredToDevice", "4000")
				+ "<transferredConnections><connectionListItem><endpoint><deviceID>3000</deviceID></endpoint>"
				+ "<newConnection><callID> </callID></newConnection><oldConnection><callID>77</callID></oldConnection>"
				+ "</connectionListItem></transferredConnections></TransferedEvent>");
		assertNotNull(await(CallTransferredEvent.class, 5000));
		controller.notify("2000", "dialog", CSTA, "<ConferencedEvent><primaryOldCall><callID>77</callID></primaryOldCall>"
				+ device("conferencingDevice", "2000") + "<conferenceConnections><connectionListItem>"
				+ connection("oldConnection", "77", "2000") + connection("oldConnection", "77", "3000")
				+ connection("newConnection", "79", "5000") + "</connectionListItem></conferenceConnections></ConferencedEvent>");
		assertArrayEquals(new String[] { "2000", "3000", "5000" },
				await(CallConferencedEvent.class, 5000).getAllParticipants());
		controller.notify("2000", "dialog", CSTA, "<CallClearedEvent><clearedCall><callID>77</callID></clearedCall>"
				+ "<cause>normalClearing</cause></CallClearedEvent>");
		assertNotNull(await(CallDroppedEvent.class, 5000));
	}

	@Test
	public void offeredConnectionOfARemoteLineFails() throws Exception {
		controller = new ControllerStandIn(0);
		start(mode0(true));
		assertNotNull(await(ProviderInServiceEvent.class, 5000));
		provider.getLine("2000").addCallListener((CallListener) listener);
		assertNotNull(controller.awaitSubscribe("2000", "dialog", 1, 5000));
		controller.notify("2000", "dialog", CSTA, offered("77", "3000", "2000"));
		assertNotNull(await(CallConnectionOfferedEvent.class, 5000));
		controller.notify("2000", "dialog", CSTA, "<FailedEvent>" + connection("failedConnection", "77", "2000")
				+ "<cause>busy</cause></FailedEvent>");
		assertEquals(CallConnectionFailedEvent.Cause.BUSY, await(CallConnectionFailedEvent.class, 5000).getCause());
	}

	@Test
	public void subscriptionAcceptedAfterUnsubscribeIsEnded() throws Exception {
		try (SipPeer ctl = new SipPeer(PORT)) {
			start(mode0(ctl.port(), true));
			ctl.send(ctl.response(ctl.expect("REGISTER", 5000), 200, "OK", "X-cisco-referenceID: r1\r\n", null, null));
			assertNotNull(await(ProviderInServiceEvent.class, 5000));
			Line line = provider.getLine("2000");
			line.addLineListener((LineListener) listener);
			String subscribe = ctl.expect("SUBSCRIBE", 5000);
			line.removeLineListener((LineListener) listener);
			ctl.send(ctl.response(subscribe, 200, "OK", "Expires: 120\r\n", null, null));
			assertEquals("0", SipPeer.header(ctl.expect("SUBSCRIBE", 3000), "Expires"));
		}
	}

	@Test
	public void dtmfNotifiesOfTheFarEndReachTheTerminalOfAMode0Call() throws Exception {
		controller = new ControllerStandIn(0);
		try (SipPeer peer = new SipPeer(PORT)) {
			answeredIncomingCall(peer);
			peer.send(inDialog(peer, "NOTIFY", 2, "Event: telephone-event\r\nSubscription-State: active\r\n",
					"audio/telephone-event", "\u0005\u0080\u0000\u00a0"));
			assertNotNull(peer.expect("200", 5000));
			assertEquals("5", await(DTMFReceivedEvent.class, 5000).getDTMF());
		}
	}

	@Test
	public void referTransferIsCancelledAndThenCompletedOnAMode0Call() throws Exception {
		controller = new ControllerStandIn(0);
		try (SipPeer peer = new SipPeer(PORT)) {
			Connection con = answeredIncomingCall(peer);
			con.transfer("3000", Connection.TransferType.BLIND, false, null);
			String refer = peer.expect("REFER", 5000);
			assertTrue(SipPeer.header(refer, "Refer-To").contains("sip:3000@"));
			assertTrue(SipPeer.header(refer, "Call-Info").contains("blind transfer"));
			peer.send(peer.response(refer, 202, "Accepted", "", null, null));
			peer.send(inDialog(peer, "NOTIFY", 2, "Event: refer\r\nSubscription-State: active;expires=60\r\n",
					"message/sipfrag", "SIP/2.0 100 Trying\r\n"));
			assertNotNull(peer.expect("200", 5000));
			con.cancelTransfer();
			String offHold = peer.expect("INVITE", 5000);
			assertNotNull(offHold);
			peer.send(peer.response(offHold, 200, "OK", "", "application/sdp", SDP));
			assertNotNull(peer.expect("ACK", 5000));
			assertNotNull(await(MediaStartedEvent.class, 5000));

			con.transfer("3000", Connection.TransferType.BLIND, false, null);
			refer = peer.expect("REFER", 5000);
			peer.send(peer.response(refer, 202, "Accepted", "", null, null));
			peer.send(inDialog(peer, "NOTIFY", 3, "Event: refer\r\nSubscription-State: terminated;reason=noresource\r\n",
					"message/sipfrag", "SIP/2.0 200 OK\r\n"));
			assertNotNull(peer.expect("200", 5000));
			assertTrue(await(CallTransferCompleteEvent.class, 5000).getStatus());
		}
	}
}
