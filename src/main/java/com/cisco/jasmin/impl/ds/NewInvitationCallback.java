package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.ReasonCode;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.InvitationCallback;
import com.cisco.jasmin.impl.ds.ltp.InvitationDialogCallback;
import com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl;
import com.cisco.jasmin.impl.ds.ltp.ReInvitationCallback;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsgException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogKey;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogState;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogTable;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitationManager;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipNewInvitationInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReasonHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferredByHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReplacesHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsURI;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is the NewInvitationCallback for LTP
 *
 */
public class NewInvitationCallback implements DsSipNewInvitationInterface {
	private static final DsByteString CVP_GUCID = new DsByteString("Cisco-Gucid");
	private static final DsByteString SESSION_ID = new DsByteString(
			"Session-ID");
	private static final String UNDEFINED = "Undefined";

	/** The default provider */
	private ProviderImpl provider = null;

	/** Other providers **/
	private ProviderImpl[] providers = null;

	/**
	 * Guards changes to provider and providers in addProvider and removeProvider.
	 */
	private Object _lock = new Object();

	private volatile Boolean shutdownInProgress = false;
	private volatile Boolean isSystemOverload = false;

	/**
	 * Illegal constructor
	 */
	protected NewInvitationCallback() {
		// Illegal
		throw new IllegalStateException("invalid constructor");
	}

	/**
	 * Constructor
	 *
	 * @param provider
	 *            is the initial ProviderImpl instance
	 */
	NewInvitationCallback(ProviderImpl provider) {
		if (provider == null) {
			throw new java.lang.NullPointerException("illegal null provider");
		}
		this.provider = provider;
	}

	/**
	 * Add a Provider to the NewInvitationCallback. The invitation callback will
	 * deliver incoming calls to the line on the providers that match the
	 * destination codes.
	 *
	 * @param provider
	 *            is the ProviderImpl to add
	 * @exception NullPointerException
	 *                if provider is null
	 */
	public void addProvider(ProviderImpl provider) {
		if (provider == null) {
			throw new java.lang.NullPointerException("illegal null provider");
		}
		// The array is rebuilt and replaced, never changed in place, so a reader holding the old
		// reference walks a complete array. Duplicates are not checked.
		synchronized (_lock) {
			if (this.provider == null) {
				this.provider = provider;
			} else if (this.providers == null) {
				this.providers = new ProviderImpl[] { provider };
			} else {
				List tmp = new ArrayList(Arrays.asList(this.providers));
				tmp.add(provider);
				providers = (ProviderImpl[]) tmp
						.toArray(new ProviderImpl[tmp.size()]);
			}
		}
		return;
	}

	/**
	 * Remove the provider
	 *
	 * @param provider
	 *            is the ProviderImpl to be removed
	 */
	public void removeProvider(ProviderImpl provider) {
		if (provider == null) {
			throw new java.lang.NullPointerException("illegal null provider");
		}
		synchronized (_lock) {
			// Removing the default provider makes the first extra provider, if any, the default.
			if (this.provider == provider) {
				this.provider = null;
				if (this.providers != null) {
					ProviderImpl first = this.providers[0];
					removeProvider(first);
					this.provider = first;
				}
			} else {
				if (this.providers != null) {
					List tmp = new ArrayList(Arrays.asList(this.providers));
					// Only the first equal entry is removed. An empty result becomes null, which
					// getLocalLine treats as no extra providers.
					tmp.remove(provider);
					if (tmp.size() == 0) {
						this.providers = null;
					} else {
						providers = (ProviderImpl[]) tmp
								.toArray(new ProviderImpl[tmp.size()]);
					}
				}
			}
		}
		return;
	}

	/**
	 * This method is defined to validate the incoming call for unwanted headers
	 *
	 * @param invitation
	 *            DsSipInvitation
	 * @param sessionId
	 *            String
	 * @return boolean
	 * @throws DsSipDialogException
	 * @throws IOException
	 * @throws DsSipParserException
	 * @throws DsSipParserListenerException
	 */
	private boolean validateInvitation(DsSipInvitation invitation,
			String sessionId) throws DsSipDialogException, IOException,
			DsSipParserException, DsSipParserListenerException {
		DsSipInviteMessage invite = null;
		invite = invitation.getInvite();
		DsSipHeaderList require = null;
		if (null == invite)
			return false;
		require = invite.getHeadersValidate(12);
		if (null != require) {
			// check for '100rel'
			if (require.toString().contains("100rel")) {
				// Reject the incoming call
				if (Log.isEnabled(Log.DEBUG)) {
					Log.debug("Rejecting call beacuse of Header :"
							+ require.toString());
				}
				reject(invitation, 420, 99, sessionId);
				return false;
			}
		}
		return true;
	}

	/**
	 * This method receives an invitation from the dynamicsoft library and
	 * delivers it to an appropriate LocalLineImpl WARNING: This method
	 * implements the callback interface. It should not be called by the
	 * application. It is public because it is callable by the SIP layer.
	 *
	 * @param invitation
	 *            The invitation
	 */
	public void invitation(DsSipInvitation invitation) {
		// id stays empty until the Call-ID is read, so errors before that point are logged without
		// the CALLID prefix.
		String id = "";
		DsSipInviteMessage invite = null;
		String newSessionId = null;
		try {
			// Extract the destination directory number from the invite message
			invite = invitation.getInvite();
			DsURI uri = invite.getURI();

			// Extract gucid from invite message
			String gucid = getGucid(invite);

			// Extract guid from invite message
			String guid = getGuid(invite);

			// Extract callId from invite message
			String callId = invite.getCallId().toString();

			// setup call identifier for logging
			String uniqueId = selectCallUniqueIdentifer(gucid, guid, callId);
			id = "[CALLID=" + uniqueId + "] ";

			
			// Without a Session-ID header newSessionId stays null, and reject and the 100 Trying
			// then add no extra header.
			if(invite.getHeaderValidate(SESSION_ID) != null){
				String sessionIdHeader = invite.getHeaderValidate(SESSION_ID)
						.getValue().toString();
				newSessionId = SipUtil.swapUuid(sessionIdHeader);
			}
			
			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(id + "NEW_CALL, GUCID="+gucid+"; GUID="+guid+"; CallId="+callId+"; URI="+uri.toString());
			}

			// If shutdown is in progress then reject the incoming
			if (shutdownInProgress) {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(id
							+ "Rejecting call due to shutdown in progress.");
				reject(invitation, Connection.RejectReasonCode.SEVICE_TEMPORARILY_UNAVAILABLE, ReasonCode.CC_NETWORK_OUT_OF_ORDER, newSessionId);
				return;
			}

			// If the system is overloaded then reject the incoming
			if (true == isSystemOverload) {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(id
							+ "Rejecting call due to Overload in progress.");
				reject(invitation, Connection.RejectReasonCode.TEMPORARILY_UNAVAILABLE, ReasonCode.CC_CAUSE_NO_RESOURCE, newSessionId);
				return;
			}

			if (Log.isEnabled(Log.DEBUG2)) {
				Log.debug2(id + "SIP"
						+ " NewInvitationCallback.invitation()"
						+ Log.LINE_SEPARATOR + invite.toString());
			}

			/**
			 * Reject the INVITE if the provider does not accept its
			 * connection address
			 */
			InetAddress source = invite.getConnectionAddress();
			// Rejects up to here go out before any 100 Trying; every later reject follows one.
			boolean isValid = provider.acceptMessage(source, invite);
			if (!isValid) {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(id
							+ "Rejecting call with 403 resp as no INVITE has wrong conn address");
				reject(invitation, 403, ReasonCode.CC_UNAUTHORIZED, newSessionId);
				return;
			}

			/**
			 * Send 100 Trying response back
			 **/
			synchronized (invitation) {
				DsSipResponse trying = invitation.createResponse(100, null);
				// add Session-Id received in the invite message to 100 trying msg
				if (null != newSessionId && !newSessionId.isEmpty()) {
					SipUtil.addAdditionalHeaders(trying, newSessionId);
				}
				if (Log.isEnabled(Log.DEBUG2)) {
					Log.debug2(id + " Sending 100 trying response:"
							+ Log.LINE_SEPARATOR + trying.toString());
				}
				invitation.proceed(trying);
			}

			// A user part that is missing or all blanks is treated as absent, so the wildcard line
			// "*" is used. An unmatched user also falls back to "*".
			DsByteString name = uri.getName();
			if (!uri.isSipURL()) {
				// not that we can do much with it
				if (Log.isEnabled(Log.DEBUG)) {
					Log.debug(id + "NOT a SIP URL: uri=" + uri + ", name="
							+ name + ". Send RESPONSE_NOT_ACCEPTABLE_HERE");
				}
				reject(invitation, 488, ReasonCode.CC_URI_NOT_PROPER, newSessionId);
				return;
			}

			DsSipURL url = (DsSipURL) uri;
			DsByteString dsUser = url.getUser();
			String user = null;
			if (dsUser != null) {
				user = dsUser.toString().trim();
				if (user.length() == 0) {
					user = null;
				}
			}

			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1(id + "SIP Processing SIP URL: name=" + name
						+ ", user=" + user);
			}

			AbstractLine line = null;
			if (user != null) {
				line = getLocalLine(user);
			}
			if (line == null) {
				// get the wildcard line
				line = getLocalLine("*");
			}
			// Validation runs after the line lookup and the 100 Trying, so a 420 here follows a
			// provisional response.
			if (false == validateInvitation(invitation, newSessionId)){
				return;
			}
			if (line != null) {
				processInvitation(invitation, line, uniqueId, newSessionId);
			} else {
				if (Log.isEnabled(Log.DEBUG)) {
					Log.debug(id
							+ "SIP"
							+ " LocalLine not found to process uri="
							+ uri
							+ ", user="
							+ user
							+ " Sending response DS_RESPONSE_NOT_FOUND");
				}
				reject(invitation, Connection.RejectReasonCode.NOT_FOUND, ReasonCode.CC_TRIGGER_NOT_FOUND, newSessionId);
			}
			return;
		} catch (java.lang.RuntimeException re) {
			Log.log("PROCESS_INVITATION_ERROR", new Object[] { invite, re });
		} catch (java.lang.Exception e) {
			Log.log("PROCESS_INVITATION_ERROR", new Object[] { invite, e });
		}
		if (Log.isEnabled(Log.DEBUG1)) {
			DsSipDialogState dialogState = invitation.getDialogState();
			String tmp = (dialogState != null) ? dialogState.toVerboseString()
					: null;
			Log.debug1(id + "SIP"
					+ " Dialog state at error: " + tmp);
			Log.debug1(id
					+ "SIP"
					+ " Sending response DS_RESPONSE_INTERNAL_SERVER_ERROR");
		}
		try {
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(id
						+ "Rejecting call with 500 internal server error.");
			reject(invitation, 500, ReasonCode.CC_OTHER_CHANNEL_EXCEPTIONS, newSessionId);
		} catch (java.lang.RuntimeException re) {
			Log.log("PROCESS_INVITATION_ERROR", new Object[] { invite, re });
		} catch (java.lang.Exception e) {
			Log.log("PROCESS_INVITATION_ERROR", new Object[] { invite, e });
		}
		return;
	}

	/**
	 * Rejects incoming call
	 *
	 * @param invitation
	 *            to be rejected
	 * @param code
	 *            code for rejection
	 * @param causecode
	 *            reason for rejection
	 * @param sessionId
	 *            Session Id in the incoming invite message
	 * @throws DsSipDialogException
	 * @throws IOException
	 * @throws DsSipParserException
	 * @throws DsSipParserListenerException
	 */
	private void reject(DsSipInvitation invitation, int code, int causecode,
			String sessionId) throws DsSipDialogException, IOException,
			DsSipParserException, DsSipParserListenerException {
		DsSipResponse resp = invitation.createResponse(code, null);
		// A Reason header is added only for causes 1 to 127. Cause 38 gives "Q.850;cause=38",
		// while 0 or a negative cause adds none.
		if ((causecode > 0) && (causecode < 128)) {
			String reason = "Q.850;cause=" + causecode;
			DsSipReasonHeader reasonHeader = new DsSipReasonHeader(
					new DsByteString(reason));
			resp.addHeader(reasonHeader);
		}
		if (null != sessionId && !sessionId.isEmpty()) {
			SipUtil.addAdditionalHeaders(resp, sessionId);
		}
		invitation.reject(resp);
	}

	/**
	 * Finds the LocalLineImpl for a given extension.
	 *
	 * @param dn
	 *            is the directory number the Line
	 * @exception NullPointerException
	 *                if address is null.
	 * @return the LocalLineImpl with the given address; null if no such
	 *         extension exists
	 */
	synchronized LocalLineImpl getLocalLine(String dn) {
		if (dn == null) {
			throw new java.lang.NullPointerException("Illegal null dn");
		}
		LocalLineImpl line = null;
		// The default provider is searched first, then the extra providers in the order they were
		// added; the first match wins. Both are read once, since addProvider and removeProvider
		// replace them under another lock.
		ProviderImpl provider = this.provider;
		ProviderImpl[] providers = this.providers;
		if (provider != null) {
			line = provider.getLocalLine(dn);
			if(line!=null){
				return line;
			}
		}
		if (providers == null) {
			return null;
		}
		for (int i = 0; i < providers.length; i++) {
			line = providers[i].getLocalLine(dn);
			if(line!=null){
				return line;
			}
		}
		return line;
	}

	/**
	 * Processes an incoming trigger attempt and creates or updates a CallImpl
	 *
	 * @param invitation
	 *            is the INVITE
	 * @param calledLine
	 *            is the LocalLineImpl to be triggered
	 * @param uniqueId
	 *            is the unique call identifier for logging
	 * @param sessionId
	 *            is the Session-ID added to the responses
	 * @exception DsSipDialogException
	 * @exception IOException
	 * @exception DsSipParserException
	 * @exception DsSipParserListenerException
	 * @exception DsSdpMsgException
	 * @exception NullPointerException
	 *                if invitation is null
	 */
	private void processInvitation(DsSipInvitation invitation,
			final AbstractLine calledLine, String uniqueId, String sessionId)
			throws DsSipDialogException, IOException, DsSipParserException,
			DsSipParserListenerException, DsSdpMsgException {
		String id = "[CALLID=" + uniqueId + "] ";
		if (invitation == null) {
			throw new java.lang.NullPointerException(
					"illegal null invitation");
		}
		// Nothing is sent when calledLine is null; invitation() only calls this with a line.
		if (calledLine == null) {
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(id
						+ "Rejecting call with 404 resp as trigger is not found.");
			return;
		}

		DsSipInviteMessage invite = invitation.getInvite();
		ProviderImpl provider = calledLine.getProviderImpl();
		RemoteMediaTerminal rmt = new RemoteMediaTerminal(provider);
		rmt.update(invite);
		rmt.setUniqueId(uniqueId);

		// validate offered media transport
		if (!ValidationUtil.validateMediaSupported(rmt.isEarlyOffer(),
				provider.isSRTP(), provider.isSRTPFallBack(),
				rmt.isSecureMediaTransport(), rmt.isAES())) {

			Log.debug1(id + calledLine.toString()
					+ " Media Tranport is not supported :: "
					+ "Not Acceptable Media.");

			reject(invitation, 488, ReasonCode.CC_UNABLE_TO_MEDIA_CHANNEL, sessionId);
			return;

		}

		if (!validateOfferedCodecs(rmt)) {
			Log.debug1(id + calledLine.toString()
					+ " Offered codecs not accepted.");
			reject(invitation, 488, ReasonCode.CC_CODEC_MISMATCH, sessionId);
			return;
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1(id + calledLine.toString()
					+ " process invitation, globalCallId="
					+ rmt.getGlobalCallId() + " from "
					+ rmt.getDetailedString());
		}

		// The global call id must be final before testLoop and getCall, because both look up the
		// call by it.
		InboundCallInfo ici = new InboundCallInfo(invitation,
				null, rmt, uniqueId);
		String gcId = ici.getGlobalCallId();
		// With mode 0 a missing global call id rejects the INVITE. In any other mode the SIP
		// Call-ID stands in for it.
		if (gcId == null) {
			// In mode 0 a global call id is required; otherwise the Call-ID is used
			if (provider.getConfiguration().getMode() == Configuration.Mode.CME) {
				Log.log("MISSING_GCID", new Object[] { invite });
				reject(invitation, 488, ReasonCode.CC_BAD_REQUEST, sessionId);
				return;
			}
			ici.setGlobalCallId(ici.getCallId());
		}

		DsSipReplacesHeader replacesHeader = (DsSipReplacesHeader) invite
				.getHeaderValidate(74);

		// test for a loop only for invitations without Replaces header
		if (replacesHeader == null) {
			// Only an INVITE without a Replaces header is tested for a loop, since a replacing
			// INVITE is expected to reuse a known global call id.
			if (testLoop(invitation, calledLine, ici, sessionId)) {
				return;
			}
		}

		final LocalTerminationPointImpl ltp = new LocalTerminationPointImpl(
				provider, calledLine.getDN(), ici, rmt);
		// Ringing comes from the default provider, while the LTP itself is built with the called
		// line's provider.
		ltp.setRingingEnabled(this.provider.getRingingEnabled());
		ltp.setUniqueId(uniqueId);
		final InvitationCallback ic = new InvitationCallback(ltp);
		InvitationDialogCallback idc = new InvitationDialogCallback(ltp);
		ReInvitationCallback rc = new ReInvitationCallback(ltp);
		// The dialog callbacks are installed before the call is looked up or created, so events
		// for this invitation reach the new LTP.
		invitation.setInterfaces(ic, idc, rc);

		final CallImpl call = getCall(calledLine, ici, ltp, rmt);
		call.setUniqueId(uniqueId);

		ConnectionImpl loCon = null;
		ConnectionImpl reCon = null;
		ConnectionImpl[] cons = call.getConnectionsImpl();
		for (int i = 0; i < cons.length; i++) {
			// loCon is matched by line identity and reCon by DN equality with the offer's DN. If
			// either is missing, the call is refused with 488.
			if (cons[i].getLine() == calledLine) {
				loCon = cons[i];
			} else if (cons[i].getLine().getDN().equals(rmt.getDN())) {
				reCon = cons[i];
			}
		}
		if (loCon != null && reCon != null) {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1(calledLine.toString()
						+ " process inbound call, gcId=" + call.getGlobalCallId()
						+ Log.LINE_SEPARATOR + "Local: " + loCon + ' '
						+ loCon.getLine() + Log.LINE_SEPARATOR + "Remote: "
						+ reCon + ' ' + reCon.getLine());
			}

			setRemoteMediaTerminal(call, rmt);

			if (replacesHeader != null) {
				processReplaces(invitation, invite, replacesHeader, call, loCon,
						reCon, ltp);
				return;
			}

			// If the call is not ready to offer, no event is dispatched here; the offer waits for
			// a later dialog event.
			if (call.isReadyToOffer(loCon, true)) {
				// dispatch the offered event through the LTP
				CallConnectionOfferedEvent event = new CallConnectionOfferedEvent(
						loCon, invite);
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(id+ltp.toString()+"Sending the SETUP Event.");
				ltp.dispatchEvent(event);
			} else {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(id + calledLine.toString()
							+ " process inbound call, gcId="
							+ call.getGlobalCallId() + " wait Dialog event from CME");
			}

			return;
		} else {
			Log.log("INVALID_CONNECTION_INFO",
					new Object[] { call.toString(),
					Log.LINE_SEPARATOR,
					"loCon=" + loCon,
					Log.LINE_SEPARATOR,
					"reCon=" + reCon,
					Log.LINE_SEPARATOR,
					" Reject call!" });
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(id + "Rejecting call with 488 resp as one of the conn is null.");
			reject(invitation, 488, ReasonCode.CC_BAD_REQUEST, sessionId);
			return;
		}
	}

	private boolean validateOfferedCodecs(RemoteMediaTerminal rmt) {
		int[] codecs = rmt.getCodecs();
		// The configured codec comes from the default provider, whatever line was matched. A null
		// list accepts; an empty array rejects. For example, offered {0, 8} with 8 configured
		// accepts, and with 18 configured rejects.
		int configuredCodec = this.provider.getConfiguredCodec();

		if (codecs != null) {
			for (int i = 0; i < codecs.length; i++) {
				if (codecs[i] == configuredCodec) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	private boolean testLoop(DsSipInvitation invitation, AbstractLine calledLine,
			InboundCallInfo ici, String sessionId) throws DsSipDialogException,
			IOException, DsSipParserException,
			DsSipParserListenerException {
		CallManager callManager = calledLine.getProviderImpl()
				.getCallManager();
		CallImpl call = callManager.getCallByGlobalCallId(ici.getGlobalCallId());
		if (call == null) {
			return false;
		}

		ConnectionImpl conn = call.getConnectionByDN(calledLine.getDN());
		if (conn == null) {
			return false;
		}

		// A connection in state 334 is not a loop: createCall and updateCall give the called
		// line's connection that state. Any other state on an existing connection for this DN
		// under the same global call id means the INVITE came back in, so it is refused.
		if (conn.getState() == Connection.State.IDLE) {
			return false;
		}

		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug("[CALLID=" + call.getUniqueId() + "]" + calledLine.toString()
					+ " detect Loop and reject INVITE for " + Log.LINE_SEPARATOR	+ conn);
		}

		SignalingController sc = conn.getSignalingController();
		// When the existing connection is driven locally, its LTP is told to deliver non-local
		// events before the 486 is sent.
		if (sc.isLocal()) {
			LocalTerminationPointImpl ltp = (LocalTerminationPointImpl) sc;
			ltp.setDeliverNonLocalEvent(true);
		}

		reject(invitation, Connection.RejectReasonCode.BUSY, 25, sessionId);

		return true;
	}

	/**
	 * Handles an invitation with a Replaces header: the referred local LTP is
	 * looked up from the dialog identifiers in the Replaces header, the new
	 * call is accepted and the referred call is disconnected.
	 */
	private void processReplaces(DsSipInvitation invitation, DsSipInviteMessage invite,
			DsSipReplacesHeader replacesHeader, final CallImpl call,
			final ConnectionImpl loCon, final ConnectionImpl reCon,
			final LocalTerminationPointImpl ltp) throws DsSipParserException,
			DsSipParserListenerException, DsSipDialogException, IOException {
		DsSipReferredByHeader referredByHeader = (DsSipReferredByHeader) invite
				.getHeaderValidate(80);
		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("processReplaces, ReferredByHeader=" + referredByHeader);
		}

		LocalTerminationPointImpl referredLtp;
		boolean doNotSendRinging;
		// The referred LTP lookup and the copy of its media host, port, codecs, packet time and
		// DTMF payload type onto loCon run under the call lock. This keeps updateCall from
		// swapping loCon's media terminal in the middle of the copy.
		synchronized (call) {
			referredLtp = getReferredLtp(ltp.getProvider(), replacesHeader,
					loCon.getLine().getDN());
			if (referredLtp == null) {
				if (Log.isEnabled(Log.DEBUG1)) {
					Log.debug1(loCon.getLine()
							+ " processReplaces, referredLtp is not found");
				}
				// This 481 goes out without the Session-ID header, even when the INVITE carried
				// one.
				reject(invitation, 481, ReasonCode.CC_CALL_LEG_NOT_EXIST, null);
				return;
			}

			// copy the referred LTP's media information to loCon
			MediaTerminal mediaTerminal = loCon.getMediaTerminal();
			mediaTerminal.setHost(referredLtp.getMediaHost());
			mediaTerminal.setPort(referredLtp.getMediaPort());
			mediaTerminal.setCodecs(referredLtp.getCodecs());
			mediaTerminal.setPacketTime(referredLtp.getPacketTime());
			mediaTerminal.setDTMFPayloadType(referredLtp.getDTMFPayloadType());
		}

		// A referred LTP in state 1003 or 1004 makes this new leg be accepted and then answered at
		// once, with no ringing. Any other state leaves it at accept only.
		doNotSendRinging = referredLtp.getState() == LocalTerminationPointImpl.State.CONNECTED
				|| referredLtp.getState() == LocalTerminationPointImpl.State.TRANSFERRING;
		ltp.setReplacing(doNotSendRinging);

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1(loCon.getLine()
					+ " processReplaces, try to accept " + Log.LINE_SEPARATOR
					+ call + " from " + ltp + ", doNotSendRinging="
					+ doNotSendRinging);
		}

		// The new call is accepted, and answered if needed, before the referred call is
		// disconnected, so the replaced party never loses both legs.
		ltp.accept();

		if (doNotSendRinging) {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1(loCon.getLine()
						+ " processReplaces, try to answer " + Log.LINE_SEPARATOR
						+ call + " from " + ltp);
			}
			ltp.answer();

			// mark the remote media as started
			RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
			rmt.setMediaStarted(true);
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1(loCon.getLine()
					+ " processReplaces, try to disconnect consult "
					+ referredLtp.getConnectionImpl().getCallImpl() + "from " + referredLtp);
		}
		// The referred call is ended with 302 and -1 once the new leg is in place.
		referredLtp.disconnect(CallConnectionDisconnectedEvent.Cause.TRANSFER,
				-1, null);
	}

	/**
	 * get the referred LTP given the ProviderImpl, DsSipReplacesHeader and
	 * the transfertarget DN
	 *
	 * @param provider
	 * @param replacesHeader
	 * @param transferTarget
	 * @return LocalTerminationPointImpl
	 */
	private LocalTerminationPointImpl getReferredLtp(ProviderImpl provider,
			DsSipReplacesHeader replacesHeader,
			String transferTarget) {
		// the callid in replacesHeader is unique id for the referred call
		String callId = replacesHeader.getCallId().toString();
		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("processReplaces for transferTarget=" + transferTarget
					+ ": try to getReferredLtp, callId=" + callId + ", fromTag="
					+ replacesHeader.getFromTag() + ", toTag="
					+ replacesHeader.getToTag());
		}

		LocalTerminationPointImpl referLTP = null;
		DsSipDialogTable dialogTable = DsSipInvitationManager.getDialogTable();
		// The table key is passed to-tag first, then from-tag, then Call-ID, in that order from
		// the Replaces header. A dialog that is found but has no application data yields null, the
		// same as no dialog.
		DsSipDialog referDialog = dialogTable.get(replacesHeader.getToTag(),
				replacesHeader.getFromTag(), replacesHeader.getCallId());
		if (referDialog == null) {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("processReplaces: referredDialog with callId="
						+ callId + " not found");
			}
			referLTP = null;
		} else {
			DsSipInviteDialog inviteReferDialog = (DsSipInviteDialog) referDialog;
			referLTP = (LocalTerminationPointImpl) inviteReferDialog
					.getApplicationData();
			if (referLTP == null) {
				if (Log.isEnabled(Log.DEBUG1)) {
					Log.debug1("processReplaces: referredLTP with callId="
							+ callId + " not found");
				}
			}
		}

		if (referLTP != null) {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("processReplaces: referredLTP with callId="
						+ callId + " is " + referLTP);
			}

			DsSipDialog dialog = referLTP.getDialog();
			DsSipDialogKey dialogKey = (dialog) != null ? dialog.getKey() : null;
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("processReplaces: found" + Log.LINE_SEPARATOR
						+ referLTP.getConnectionImpl() + Log.LINE_SEPARATOR
						+ "referLTP=" + referLTP + " dialogKey=" + dialogKey);
			}

			return referLTP;
		}

		return null;
	}

	private CallImpl getCall(AbstractLine calledLine, InboundCallInfo ici,
			LocalTerminationPointImpl ltp, RemoteMediaTerminal rmt) {
		CallManager callManager = calledLine.getProviderImpl()
				.getCallManager();
		CallImpl call;
		// Lookup and creation run under one lock on the call manager, so two INVITEs with the same
		// global call id cannot both reach createCall. updateCall runs outside that lock, under
		// the call's own lock.
		synchronized (callManager) {
			call = callManager.getCallByGlobalCallId(ici.getGlobalCallId());
			if (call == null) {
				// Get return value from method and exit synchronized block.
				return createCall(calledLine, ici, ltp, rmt);
			}
		}
		return updateCall(call, calledLine, ici, ltp, rmt);
	}

	private CallImpl createCall(AbstractLine calledLine, InboundCallInfo ici,
			LocalTerminationPointImpl ltp, RemoteMediaTerminal rmt) {
		CallImpl call = new CallImpl(
				calledLine.getProviderImpl(),
				ici.getGlobalCallId(), Call.Type.UNKNOWN);
		call.setUniqueId(ltp.getCallUniqueId());
		if (ici.getOriginalCalledDN() != null) {
			call.setOriginalCalledDN(ici.getOriginalCalledDN());
		}
		if (ici.getLastRedirectDN() != null) {
			call.setLastRedirectedDN(ici.getLastRedirectDN());
		}
		call.setHeaders(ici.getHeaders());
		call.setApplicationInfo(ici.getAppInfo());
		call.setCcbProbeHeader(ici.getCcbProbehdr());
		call.setSipheaderList(ici.getSipheaderList());
		call.setSipMimebody(ici.getSipMimebody());

		// only set callingLine, do not change rmt
		AbstractLine callingLine = (AbstractLine) calledLine.getProviderImpl()
				.getRemoteLine(rmt.getDN());

		// The calling line comes from the remote-line lookup here, while updateCall uses getLine.
		// Its connection gets state 330 and no controller; the called line's connection gets state
		// 334 and the LTP.
		callingLine.setProtocolSpecificAddress(rmt.getProtocolSpecificAddress());
		call.setCallingLine(callingLine);
		call.setOriginalCallingDN(callingLine.getDN());
		call.createConnection(callingLine, Connection.State.ACTIVE,
				null, rmt, true);
		call.setCalledLine(calledLine);
		LocalMediaTerminal lmt = new LocalMediaTerminal(calledLine
				.getProviderImpl());
		lmt.setCryptoKeys(rmt.getRxHashKey(),rmt.getRxMasterKey(),rmt
				.getRxSaltKey(),rmt.getTxHashKey(),rmt.getTxMasterKey(),rmt
				.getTxSaltKey());
		call.createConnection(calledLine, Connection.State.IDLE, ltp, lmt, true);

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1("New InvitationCallback from "
					+ calledLine.toString()
					+ " creates " + call);
		}
		call.setId(ici.getCallId());

		return call;
	}

	private CallImpl updateCall(CallImpl call, AbstractLine calledLine,
			InboundCallInfo ici, LocalTerminationPointImpl ltp,
			RemoteMediaTerminal rmt) {
		synchronized (call) {
			// Only fields that are still null are filled in, so values set by an earlier leg of
			// the same call are kept.
			call.addCallListeners(calledLine.getCallListeners());
			if (call.getOriginalCalledDN() == null
					&& ici.getOriginalCalledDN() != null) {
				call.setOriginalCalledDN(ici.getOriginalCalledDN());
			}
			if (call.getLastRedirectedDN() == null
					&& ici.getLastRedirectDN() != null) {
				call.setLastRedirectedDN(ici.getLastRedirectDN());
			}
			AbstractLine callingLine = (AbstractLine) call.getCallingLine();
			if (callingLine == null) {
				callingLine = (AbstractLine) calledLine.getProviderImpl()
						.getLine(rmt.getDN());
				call.setCallingLine(callingLine);
				if (call.getOriginalCallingDN() == null) {
					call.setOriginalCallingDN(callingLine.getDN());
				}
			}
			if (call.getCalledLine() == null) {
				call.setCalledLine(calledLine);
			}

			ConnectionImpl loCon = null;
			ConnectionImpl reCon = null;
			ConnectionImpl[] cons = call.getConnectionsImpl();
			for (int i = 0; i < cons.length; i++) {
				if (cons[i].getLine() == calledLine) {
					loCon = cons[i];
				} else if (cons[i].getLine().getDN().equals(rmt.getDN())) {
					reCon = cons[i];
				}
			}

			LocalMediaTerminal lmt = new LocalMediaTerminal(calledLine
					.getProviderImpl());
			lmt.setCryptoKeys(rmt.getRxHashKey(),rmt.getRxMasterKey(),rmt
					.getRxSaltKey(),rmt.getTxHashKey(),rmt.getTxMasterKey(),rmt
					.getTxSaltKey());

			if (loCon == null) {
				loCon = call.createConnection(calledLine,Connection.State.IDLE,
						ltp, lmt, true);
			} else {
				loCon.setController(ltp);
				// An existing local connection whose media terminal is type 3 keeps that terminal.
				// Any other type is replaced by a fresh LocalMediaTerminal carrying the offer's
				// keys.
				if (loCon.getAbstractMediaTerminal().getType() != AbstractMediaTerminal.Type.LOCAL) {
					loCon.setMediaTerminal(lmt);
				} else {
					if (Log.isEnabled(Log.DEBUG1)) {
						Log.debug1("New InvitationCallback from "
								+ calledLine.toString() + " for loCon " + loCon
								+ " keep old "
								+ loCon.getAbstractMediaTerminal());
					}
				}
			}

			if (reCon == null) {
				// If the recorded calling line's DN differs from the offer's, the line for the
				// offer's DN is used for the new remote connection.
				if (!callingLine.getDN().equals(rmt.getDN())) {
					callingLine = (AbstractLine) callingLine
							.getProviderImpl().getLine(rmt.getDN());
					if (Log.isEnabled(Log.DEBUG1)) {
						Log.debug1("New InvitationCallback: replace callingLine to "
								+ callingLine);
					}
				}
				reCon = call.createConnection(callingLine,Connection.State.ACTIVE,
						null, rmt, true);
			} else {
				AbstractMediaTerminal amt = reCon.getAbstractMediaTerminal();
				// A type 2 terminal is updated in place and relinked to the new LTP, so holders of
				// the old object see the new media. Any other terminal is replaced by rmt.
				if (amt != null && amt.getType() == AbstractMediaTerminal.Type.REMOTE) {
					RemoteMediaTerminal existingRmt = (RemoteMediaTerminal) amt;
					existingRmt.update(rmt);
					ltp.setRemoteMediaTerminal(existingRmt);
					existingRmt.setLocalTerminationPointImpl(ltp);
				} else {
					reCon.setMediaTerminal(rmt);
				}
			}

			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("New InvitationCallback: loCon state:"
						+ loCon.getState() + ";reCon state:" + reCon.getState());
			}

			call.setId(ici.getCallId());
		}

		return call;
	}

	/**
	 * Sets rmt as media terminal of the call's connections, except those with
	 * a type 3 media terminal
	 *
	 * @param call
	 * @param rmt
	 */
	private void setRemoteMediaTerminal(CallImpl call, RemoteMediaTerminal rmt) {
		if (call == null) {
			throw new java.lang.NullPointerException("illegal null call");
		}
		if (rmt == null) {
			throw new java.lang.NullPointerException("illegal null rmt");
		}

		ConnectionImpl[] conns = call.getConnectionsImpl();
		for (int i = 0; i < conns.length; i++) {
			AbstractMediaTerminal amt = conns[i].getAbstractMediaTerminal();
			// skip type 3 terminals and rmt itself
			if (amt.getType() != AbstractMediaTerminal.Type.LOCAL && amt != rmt) {
				if (Log.isEnabled(Log.DEBUG1)) {
					Log.debug1("NewInvitationCallback, Call-"
							+ call.getLocalSequentialNumber() + " gcId="
							+ call.getGlobalCallId() + " set " + rmt + " to "
							+ conns[i]);
				}
				conns[i].setMediaTerminal(rmt);
			}
		}
	}

	/**
	 * gets unique id used for logging of a call, taken from the part of the
	 * callId before '@'
	 *
	 * @param gucid
	 *            is the unique call identifier from guicd header
	 * @param guid
	 *            is the unique call identifier from guid header
	 * @param callId
	 *            is the SIP Call-ID
	 * @return id is the unique call identifer used for logging
	 */
	private String selectCallUniqueIdentifer(String gucid, String guid,
			String callId) {
		String id;
		// Logging id is the Call-ID up to the first '@'. "abc123@host" gives "abc123"; a Call-ID
		// without '@' is used whole.
		if(callId.contains("@")){
			String[] split = callId.split("@");
			id = split[0];
		} else{
			id = callId;
		}
		return id;
	}

	/**
	 * To get the value of guicd header from Invite Message
	 *
	 * @param invite
	 *            DsSipInviteMessage
	 * @return String guicd
	 */
	private String getGucid(DsSipInviteMessage invite) {
		// "Undefined" is returned when the header is absent or fails to parse; parse errors are
		// logged, not thrown.
		String guicd = UNDEFINED;
		try {
			DsSipHeader guicdHeader = invite.getHeaderValidate(CVP_GUCID);
			if (guicdHeader != null) {
				guicd = guicdHeader.getValue().toString();
			}
		} catch (DsSipParserException e) {
			Log.debug("ERROR1: Cisco-Guicd field value from the INVITE request parse err.",
					e);
		} catch (DsSipParserListenerException e) {
			Log.debug("ERROR2: Cisco-Guicd field value from the INVITE request parse err.",
					e);
		}
		return guicd;
	}

	/**
	 * To get the value of guid header from Invite Message
	 *
	 * @param invite
	 *            DsSipInviteMessage
	 * @return String guid
	 */
	private String getGuid(DsSipInviteMessage invite) {
		DsSipHeader cisco_guid_hdr = null;
		// "Undefined" is returned when the header is absent or fails to parse; parse errors are
		// logged, not thrown.
		String guid = UNDEFINED;
		try {
			cisco_guid_hdr = invite.getHeaderValidate(92);
			if (cisco_guid_hdr != null) {
				guid = cisco_guid_hdr.getValue().toString();
			}
		} catch (DsSipParserException e) {
			Log.debug("ERROR1: Cisco-Guid field value from the INVITE request parse err.",
					e);
		} catch (DsSipParserListenerException e) {
			Log.debug("ERROR2: Cisco-Guid field value from the INVITE request parse err.",
					e);
		}
		return guid;
	}

	/**
	 * To set the shutdownInProgress flag if shutdown is in progress
	 *
	 * @param value
	 *            - Boolean - To indicate the shutdown is in progress or not
	 */
	public void setShutdownInprogress(Boolean value) {
		// Read without a lock by invitation(). A null value makes the next INVITE end in a 500.
		shutdownInProgress = value;
	}

	/**
	 * To set the isSystemOverloaded flag if system is overloaded
	 *
	 * @param value
	 *            - Boolean - To indicate system is overloaded or not
	 */
	public void setOverloadState(Boolean value) {
		// Read without a lock by invitation(). A null value makes the next INVITE end in a 500.
		isSystemOverload = value;
	}
}
