/*
 * Checks provider start, shutdown and restart in mode 1, with a SipPeer on UDP sending raw
 * requests and reading the replies. Events reach the shared recorder queue from ProviderFixture,
 * and each await drops any events of other types that come first. The tests also cover a second
 * ProviderImpl built directly with init, lines going in and out of service, and the overload and
 * shutdown-in-progress flags refusing INVITE and OPTIONS.
 */
package com.cisco.jasmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.events.ProviderInServiceEvent;
import com.cisco.jasmin.events.ProviderShutdownEvent;
import com.cisco.jasmin.impl.ds.ProviderImpl;

/**
 * J1 and J3 in mode 1, and J2: start, shutdown and restart; lines; refusing new work.
 */
public class ProviderLifecycleTest extends ProviderFixture {

	@Test
	public void providerAnswersOptionsAgainAfterRestart() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			assertNotNull(await(ProviderInServiceEvent.class, 5000));
			assertEquals(Provider.State.IN_SERVICE, provider.getState());
			// Each OPTIONS uses its own Call-ID, so the restarted provider sees the second one as
			// a new request.
			peer.send(peer.request("OPTIONS", "1000", "opt1@peer", "", null, null));
			assertNotNull(peer.expect("200", 5000));

			provider.shutdown();
			// The longer timeout leaves room for the shutdown to finish before start replaces the
			// provider field.
			assertNotNull(await(ProviderShutdownEvent.class, 10000));

			start(mode1(peer.port()));
			assertNotNull(await(ProviderInServiceEvent.class, 5000));
			peer.send(peer.request("OPTIONS", "1000", "opt2@peer", "", null, null));
			String ok = peer.expect("200", 5000);
			assertNotNull(ok);
			assertTrue(SipPeer.header(ok, "Allow").contains("INVITE"));
		}
	}

	@Test
	public void secondProviderTakesCallsAfterTheFirstShutsDown() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			Provider first = start(mode1(peer.port()));
			provider = new ProviderImpl();
			provider.init(mode1(peer.port()));
			provider.register("1000");
			provider.getLine("1000").addCallListener((CallListener) listener);
			first.shutdown();
			peer.send(peer.request("INVITE", "1000", "second1@peer", "", "application/sdp", CallTest.SDP));
			// The offered call must belong to the second provider, which shows it took the INVITE
			// after the first shut down.
			assertSame(provider, await(CallConnectionOfferedEvent.class, 5000).getCall().getProvider());
		}
	}

	@Test
	public void registeredLineGoesInAndOutOfService() throws Exception {
		start(mode1(5999));
		provider.register("1000");
		Line line = provider.getLine("1000");
		line.addLineListener((LineListener) listener);
		assertNotNull(await(LineInServiceEvent.class, 5000));
		provider.unregister("1000");
		assertNotNull(await(LineOutOfServiceEvent.class, 5000));
	}

	@Test
	public void shutdownInProgressAndOverloadRefuseNewWork() throws Exception {
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			provider.register("1000");
			// Overload refuses the INVITE with 480 and cause=47. The flag is cleared before
			// shutdown-in-progress is set, so each refusal shows its own cause.
			provider.setOverloadState(true);
			peer.send(peer.request("INVITE", "1000", "inv1@peer", "", null, null));
			String busy = peer.expect("480", 5000);
			assertTrue(SipPeer.header(busy, "Reason").contains("cause=47"));
			provider.setOverloadState(false);
			provider.setShutdownInprogress(true);
			peer.send(peer.request("INVITE", "1000", "inv2@peer", "", null, null));
			// With shutdown in progress, an INVITE gets 503 with cause=38, and an OPTIONS gets 503
			// too.
			assertTrue(SipPeer.header(peer.expect("503", 5000), "Reason").contains("cause=38"));
			peer.send(peer.request("OPTIONS", "1000", "opt3@peer", "", null, null));
			assertNotNull(peer.expect("503", 5000));
			provider.setShutdownInprogress(false);
			// After the flag is cleared, the peer must receive no INVITE within 200 ms.
			assertNull(peer.expect("INVITE", 200));
		}
	}
}
