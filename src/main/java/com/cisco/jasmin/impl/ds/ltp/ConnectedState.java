/*
 * Implements the connected phase of a local termination point's SIP call: it handles signalling
 * that arrives during an established dialog and the requests sent from it. activate() enters this
 * state from a prior state and announces the answer and media. Incoming re-INVITEs, their ACKs,
 * responses to our own re-INVITEs, BYE, INFO and telephone-event NOTIFY each update the remote
 * media terminal or raise call events through ltp.dispatchEvent. Outgoing work covers hold and
 * unhold, disconnect, INFO, DTMF NOTIFYs and two transfer paths, a REFER-style one through
 * TransferringState and a DTMF-driven one. The DTMF-driven path keeps its flag and handler under
 * tbtLock, and INFO responses and a remote BYE consult that state.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallFacilityEvent;
import com.cisco.jasmin.events.CallTransferCompleteEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.impl.ds.AbstractMediaTerminal;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.LocalMediaTerminal;
import com.cisco.jasmin.impl.ds.ProviderImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.SipUtil;
import com.cisco.jasmin.impl.ds.ValidationUtil;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.util.HexUtil;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogState;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipNotifier;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipNotifierInterface;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeUnparsedBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAckMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipByeMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContentDispositionHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipEventHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInfoMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReasonHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSubscriptionStateHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipUserAgentHeader;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * One instance is bound to one termination point through the inherited ltp field, and it holds the
 * in-progress DTMF transfer for that point.
 */
class ConnectedState extends AbstractState {

	/**
	 * A character's index in this string is its DTMF event code, both when sending and when
	 * receiving, so valid codes are 0 to 16; for example '#' is 11.
	 */
	private static final String DTMF_TRNSLATION_TABLE = "0123456789*#ABCD!"; // '!' is hook-flash
	/**
	 * Set while a DTMF-driven transfer is running; it is read and written only inside synchronized
	 * (tbtLock) blocks, which also cover tbtHandler.
	 */
	private boolean tbt = false;
	private Object tbtLock = new Object();
	/**
	 * Content type put on outgoing DTMF NOTIFY bodies and required on incoming ones.
	 */
	private static final DsByteString DS_TELEPHONY_EVENT_CONTENT_TYPE = new DsByteString("audio/telephone-event");
	/**
	 * Subscription-State value placed on every DTMF NOTIFY this class sends.
	 */
	public static final DsByteString DS_SUBSCRIPTION_STATE_ACTIVE = new DsByteString("active");
    /**
     * Transfer addresses that begin with this text, in any case, take the DTMF transfer path
     * instead of a refer.
     */
    public static String DTMF_PREFIX = "DTMF";
    /**
     * Transfer addresses that begin with this text, in any case, lose their first two characters
     * before being turned into a SIP URI.
     */
    public static String RF_LABEL_PREFIX = "RF";
    /**
     * Content type of INFO bodies built by addPayload; getBodyForInfo accepts incoming INFO bodies
     * only with this type, compared without case.
     */
    private static final DsByteString DS_INFO_CONTENT_TYPE = new DsByteString("application/gtd");
    private static final DsByteString DS_CONTENT_DISPOSITION = new DsByteString("signal;handling=optional");
    /**
     * Non-null only while tbt is true; each path that clears tbt also nulls this.
     */
    private TransferringUsingTbtHandler tbtHandler = null;

    /**
     * Rejects construction without a termination point, so every instance is tied to an ltp.
     */
    private ConnectedState() {
        throw new IllegalStateException("invalid constructor");
    }

    ConnectedState(LocalTerminationPointImpl ltp) {
        super(ltp, LocalTerminationPointImpl.State.CONNECTED);
    }

    /**
     * Allowed only from TRANSFERRING, from ALERTED on an inbound call or from CONTACTING on an
     * outbound call; any other state throws IllegalStateException and leaves the state unchanged.
     */
    void activate() {
        ConnectionImpl connection = getConnection();
        CallImpl call = connection.getCallImpl();
        ConnectionImpl[] cons = call.getConnectionsImpl();
        // Checked before the state switch, so a call with no connections fails without changing
        // state.
        if (cons == null) {
            throw new NullPointerException("illegal null connections");
        }

        // Locking ltp makes the read of the current state and the switch to this one a single step
        // against other threads that also lock ltp.
        synchronized (ltp) {
            if (ltp.getState() == LocalTerminationPointImpl.State.TRANSFERRING) {
                // Coming back from a transfer only restores the state; the answer and media events
                // were already raised when the call first connected.
                ltp.setState(this);
                return;
            } else if ((ltp.getState() == LocalTerminationPointImpl.State.ALERTED && ltp.inbound)
                    || (ltp.getState() == LocalTerminationPointImpl.State.CONTACTING && !ltp.inbound)) {
                ltp.setState(this);
            } else {
                throw new IllegalStateException(ltp.toString() + " can not set state " + toString());
            }
        }

        // A replacing termination point joins a call that is already answered, so no second
        // CallAnsweredEvent is raised.
        if (!ltp.isReplacing()) {
            CallAnsweredEvent cae = new CallAnsweredEvent(call, "Answered");
            ltp.dispatchEvent(cae);
        }
        // Only connections already in the ACTIVE state get a MediaStartedEvent; the rest are only
        // logged.
        for (int i = 0; i < cons.length; i++) {
            if (cons[i].getState() == Connection.State.ACTIVE) {
                AbstractMediaTerminal amt = cons[i].getAbstractMediaTerminal();
                MediaStartedEvent mse = new MediaStartedEvent(amt, "Answered");
                amt.notifyAll(mse);
            } else {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + ltp.toString() + " - activate() - do NOT send MediaStartedEvent for " + cons[i]);
                }
            }
        }
    }

    /**
     * startMedia and stopMedia differ only in the first argument they pass to the inherited
     * reinvite.
     */
    void startMedia() throws IllegalStateException {
        reinvite(false, true);
    }

    void stopMedia() throws IllegalStateException {
        reinvite(true, true);
    }

    /**
     * A code from 1 to 127 becomes a Q.850 reason, for example 16 gives "Q.850;cause=16"; 0,
     * negative or larger codes keep "local disconnect". The cause argument goes to
     * setDisconnected, not into the reason.
     */
    void disconnect(int cause, int code, Map<String, String> appData) throws IllegalStateException {
        String reason = "local disconnect";
        if (code > 0 && code < 128) {
            reason = "Q.850;cause=" + code;
        }
        // The point is marked disconnected, with LOCAL_DISCONNECT as the disconnecting party,
        // before the BYE is sent.
        setDisconnected(reason, cause, null, LocalTerminationPointImpl.LOCAL_DISCONNECT, appData);
        sendBye(ltp.getDialog(), reason, null);
    }

    /**
     * Address null throws before anything is logged or sent. Example: "dtmf123" starts with "DTMF"
     * once upper-cased and takes the DTMF path; "rf1000" becomes a SIP URI and goes to a new
     * TransferringState.
     */
    void transfer(String address, int type, boolean permitCallForwarding, Map<String, String> attributes)
            throws IllegalStateException {

        if (address == null) {
            throw new NullPointerException("illegal null address");
        }

        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "Transfer address=" + address + "; Type=" + type + "; PermitCallForwarding=" + permitCallForwarding);
        }

        // Locale.ENGLISH keeps the upper-casing independent of the default locale, where rules
        // such as Turkish dotted and dotless i could change the match.
        if (address.toUpperCase(Locale.ENGLISH).startsWith(DTMF_PREFIX)) {
        	initiateTbtTransfer(address, type);
        } else {
        	// The refer path gets permitCallForwarding and attributes; the DTMF path takes only
        	// address and type.
        	String referTo = getReferToaddress(address);
            TransferringState state = new TransferringState(ltp, referTo, type, permitCallForwarding, attributes);
            state.activate();
        }
    }

    /**
     * Strips an RF label, then makes a SIP URI. Example: "RF5000" gives "5000", then "sip:5000@"
     * followed by the remote contact. A label of two characters or fewer, such as "RF", returns
     * null.
     */
    public String getReferToaddress(String address){
    	String str = address;
    	if (address.toUpperCase(Locale.ENGLISH).startsWith(RF_LABEL_PREFIX)) {
    		str = getRFLabelAddress(address);
    	}
    	// Reached only when getRFLabelAddress found the label too short.
    	if (null == str) {
    		return null;
    	}
    	address = makeSipUri(str);
    	if (Log.isEnabled(Log.DEBUG1)) {
    		Log.debug(ltp.getUniqueId() + "Transfer address  is " + address);
    	}
    	return address;
    }

    /**
     * Uses contains, not startsWith, so "sip:" anywhere in the text suppresses the prefix. A
     * missing "@" appends the remote media terminal's contact; for example "1000" becomes
     * "sip:1000@" plus that contact.
     */
    private String makeSipUri(String address) {
    	if (!address.contains("sip:")) {
    		address = "sip:" + address;
    	}
    	if (!address.contains("@")) {
    		address = address + "@"
    				+ ltp.getRemoteMediaTerminal().getRemoteContact();
    		if (Log.isEnabled(Log.DEBUG1)) {
    			Log.debug(ltp.getUniqueId() + " IP address   is " + address);
    		}
    	}
    	return address;
    }

    /**
     * Drops the first two characters without checking what they are, so the caller's prefix test
     * matters. Lengths under 3 give null, so at least one character is left; for example "RF7"
     * gives "7".
     */
    private String getRFLabelAddress(String label) {
    	if (label.length() < 3) {
    		return null;
    	}
    	return label.substring(2, label.length());
    }

    /**
     * Only one DTMF transfer may run at a time. A second request while tbt is set returns without
     * any event. When the handler fails to start, the flag and handler are cleared and a failed
     * CallTransferCompleteEvent is dispatched.
     */
    private void initiateTbtTransfer(String address, int type) {
    	synchronized (this.tbtLock) {
    		if (true == this.getTbt()) {
    			if (Log.isEnabled(Log.DEBUG)) {
    				Log.debug(ltp.getUniqueId() + ltp.toString() + "Transfer TBT already in progress. Not allowing new transfers.");
    			}
    			return;
    		}
    		// Flag and handler are set together inside the lock, so processInfoResponse and
    		// processTerminated, which take the same lock, see both set or both cleared.
    		this.setTbt(true);
    		this.tbtHandler = new TransferringUsingTbtHandler(ltp, address, type);
    		if (false == this.tbtHandler.initiate()) {
    			if (Log.isEnabled(Log.DEBUG)) {
    				Log.debug(ltp.getUniqueId() + ltp.toString() + "Transfer TBT failed to initiate.");
    			}
    			this.setTbt(false);
    			this.tbtHandler = null;
    			ConnectionImpl connection = ltp.getRemoteConnection();
    			CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(connection, false, "CallTransfer TBT Failed to initiate.");
    			ltp.dispatchEvent(ctce);
    		}
    	}
    }

    /**
     * With a DTMF transfer running, each INFO response drives it. Any status other than exactly
     * 200, including other 2xx codes such as 202, ends the transfer as failed. Without a transfer
     * the response is only logged.
     */
    void processInfoResponse(DsSipResponse resp) {

    	boolean isTbtScenario = false;

    	synchronized (this.tbtLock) {
    		if (true == this.getTbt()) {
    			isTbtScenario = true;
    			int responseCode = resp.getStatusCode();
    			if (200 != responseCode) {
    				handleTbtFailureResp();
    			} else {
    				handleTbtSuccessResp(resp);
    			}
    		}
    	}
    	if ((false == isTbtScenario) && (Log.isEnabled(Log.DEBUG1))) {
        	Log.debug1("Info Response.");
        }
    }

    /**
     * Called with tbtLock held. continueTx returns true while more exchanges remain, and the
     * transfer then stays in progress waiting for the next INFO response; false means it finished
     * and a successful CallTransferCompleteEvent is sent.
     */
    private void handleTbtSuccessResp(DsSipResponse resp) {
    	boolean cont = this.tbtHandler.continueTx(resp);
		if (cont == false) {
			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(ltp.getUniqueId() + ltp.toString() + "CallTransfer TBT complete successfully.");
			}
			this.tbtHandler = null;
			this.setTbt(false);
			ConnectionImpl connection = ltp.getRemoteConnection();
			CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(connection, true, "CallTransfer TBT Complete.");
			ltp.dispatchEvent(ctce);
		}
    }

    /**
     * Called with tbtLock held, so the failure event and the reset of handler and flag happen
     * before any other INFO response is handled.
     */
    private void handleTbtFailureResp() {
    	if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(ltp.getUniqueId() + ltp.toString() + "CallTransfer TBT failed by remote.");
		}
		ConnectionImpl connection = ltp.getRemoteConnection();
		CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(
						connection, false, "CallTransfer TBT failed by remote.");
		ltp.dispatchEvent(ctce);
		this.tbtHandler = null;
		this.setTbt(false);
    }

    /**
     * Both accessors are called only while tbtLock is held, which gives the flag its visibility
     * and ordering between threads.
     */
    private void setTbt(boolean tbtValue) {
		this.tbt = tbtValue;
	}

    private boolean getTbt() {
		return this.tbt;
	}

	/**
	 * Handles a BYE from the remote side. A running DTMF transfer is reported as failed and the
	 * point is disconnected with cause TRANSFER_FAILED; otherwise the cause is NORMAL. Both record
	 * REMOTE_DISCONNECT and pass the BYE along.
	 */
	void processTerminated(DsSipInviteDialog dialog) {
        DsSipByeMessage bye = dialog.getBye();

        boolean normalState = true;
    	if (Log.isEnabled(Log.DEBUG)) {
    		Log.debug(ltp.getUniqueId() + ltp.toString() + "Processing BYE from remote party.");
    	}
    	if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " processTerminated" + Log.LINE_SEPARATOR + bye);
        }

    	// Clearing the transfer and choosing the cause happen under tbtLock so an INFO response
    	// cannot complete the transfer at the same moment.
    	synchronized (this.tbtLock) {
    		if (this.getTbt()) {
    			this.setTbt(false);
    			this.tbtHandler = null;
    			ConnectionImpl connection = ltp.getRemoteConnection();
    			CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(connection, false, "CallTransfer TBT interrupted by remote.");
    			ltp.dispatchEvent(ctce);
    			setDisconnected("processTerminated", CallConnectionDisconnectedEvent.Cause.TRANSFER_FAILED, bye, LocalTerminationPointImpl.REMOTE_DISCONNECT, null);
        		normalState = false;
    		}
    	}

    	if (normalState) {
    		setDisconnected("processTerminated", CallConnectionDisconnectedEvent.Cause.NORMAL, bye, LocalTerminationPointImpl.REMOTE_DISCONNECT, null);
    	}
    }

    /**
     * Answers an incoming re-INVITE. An offer in the body updates the remote terminal and is
     * checked for a supported media transport, and a failed check gives 488 with Q.850 cause 47. A
     * bodyless re-INVITE is answered with our own SDP and its offer is taken from the ACK in
     * processReinvitationAck. Exceptions are logged and not rethrown.
     */
    void processReinvited(DsSipReinvitation reinvitation) {
        DsSipInviteMessage reInvite = reinvitation.getInvite();
        DsSipResponse response;
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "Process Re-Invite, CSeq=" + reInvite.getCSeqNumber());
        }
        // Stays true when the re-INVITE has no body, so the answer is then built from the default
        // media direction.
        boolean activeMedia = true;
        try {
            RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
            if (reInvite.getBody() != null) {
                rmt.update(reInvite);
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + ltp.toString() + " process re-invitation, callId=" + reInvite.getCallId() + " from " + rmt.toString());
                }
                // Taken from the updated offer and passed inverted to getSDPBody, so the answer
                // follows the offer's media activity.
                activeMedia = rmt.isMediaActive();
                ProviderImpl provider = rmt.getProvider();
                if (!ValidationUtil.validateMediaSupported(rmt.isEarlyOffer(), provider.isSRTP(), provider.isSRTPFallBack(), rmt.isSecureMediaTransport(), rmt.isAES())) {
                	if (Log.isEnabled(Log.DEBUG1)) {
                        Log.debug1("ConnectedState::processReinvitationAck:: ******************** RTP Request ----> RTP Response **********************");
                        Log.debug1(ltp.getUniqueId() + ltp.toString() + " Media Tranport is not supported :: Not Acceptable Media. rejecting SIP Re-Invitation.");
                    }
                    reject(reinvitation, 488, 47, ltp.getSessionId());
                    return;
                }
            } else {
                // No body means no early offer; the crypto keys are still processed before our SDP
                // is built.
                rmt.setEarlyOffer(false);
                rmt.processCryptoKeys();
            }
            // The remote contact is updated from the re-INVITE before the answer is built, so
            // later requests use the new target.
            ltp.getRemoteMediaTerminal().updateRemoteContact(reInvite);
            SDPBodyImpl sdpBody = getSDPBody(!activeMedia, SDPBodyImpl.MessageType.RESPONSE);
            DsSipDialogState state = ltp.getDialog().getDialogState();
            // Locks the same dialog-state object that sendNotify locks when it creates a request,
            // so the dialog update and the building of an outgoing request cannot interleave.
            synchronized (state) {
                // Zero from update means the dialog accepted the re-INVITE and it gets a 200 with
                // SDP; any other value gets a 500 with no body.
                if (state.update(reInvite, true) == 0) {
                	
                    response = reinvitation.createResponse(200, null, sdpBody.getBytes(), sdpBody.getDsContentType());
                    addMediaJasminHeaders(response);
                } else {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug(ltp.getUniqueId() + ltp.toString() + " re-Invite - Dialog state at error: " + state.toVerboseString());
                    }
                    response = reinvitation.createResponse(500, null, null, null);
                }
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending response to Re-Invite, CSeq=" + response.getCSeqNumber());
                }
            }
            reinvitation.answer(response);
        } catch (RuntimeException re) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        }
    }

    /**
     * Builds a final response with no body and sends it at once. Example: 488 with cause 47
     * carries the Reason "Q.850;cause=47". Stack exceptions are thrown to the caller;
     * processReinvited catches them.
     */
    void reject(DsSipReinvitation invitation, int sipCode, int causeCode, String sessionId) throws DsSipDialogException, IOException, DsSipParserException, DsSipParserListenerException {
    	  DsSipResponse resp = invitation.createResponse(sipCode, null, null, null);
    	  // The Reason header is added only for causes 1..127. The Session-ID header is added only
    	  // when the value is non-empty.
    	  if (causeCode > 0 && causeCode < 128) {
			String reason = "Q.850;cause="
					+ causeCode;
				DsSipReasonHeader reasonHeader = new DsSipReasonHeader(
						new DsByteString(reason));
				resp.addHeader(reasonHeader);
    	  }
    	  if (sessionId != null && !(sessionId.isEmpty())) {
				SipUtil.addAdditionalHeaders(resp, sessionId);
			}
          invitation.answer(resp);
    }

    /**
     * Handles the ACK for our answer to a re-INVITE. A body there is the delayed offer: it updates
     * the remote terminal, and if its media transport is not supported the call is disconnected
     * with a BYE carrying cause 47 in place of completing the negotiation. Otherwise remote media
     * events follow, and a local MediaStartedEvent is added when a receive key exists.
     */
    void processReinvitationAck(DsSipReinvitation reInvite) {
        DsSipAckMessage ack = reInvite.getAck();
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "ACK received for re-Invite: CSeq=" + ack.getCSeqNumber());
        }
        RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
        try {
            if (ack.getBody() != null) {
                rmt.update(reInvite.getAck());
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + ltp.toString() + " Re-Invite ack'ed: for " + ack.getCallId() + " from " + rmt.toString());
                }
                ProviderImpl provider = rmt.getProvider();
                if (!ValidationUtil.validateMediaSupported(rmt.isEarlyOffer(), provider.isSRTP(), provider.isSRTPFallBack(), rmt.isSecureMediaTransport(), rmt.isAES())) {
                	if (Log.isEnabled(Log.DEBUG1)) {
                        Log.debug1("ConnectedState::processReinvitationAck:: ******************** RTP Request ----> RTP Response **********************");
                        Log.debug1(ltp.getUniqueId() + ltp.toString() + " Media Tranport is not supported :: Not Acceptable Media. rejecting(sending bye) instead of Re-Invitation Ack ");
                    }
                    // Disconnect is recorded as local with cause MEDIA_TRANSPORT_NOT_SUPPORTED
                    // before the BYE is sent, and the media events below are skipped.
                    setDisconnected("processReinvitationAck() error Media Transport not supported. ", CallConnectionDisconnectedEvent.Cause.MEDIA_TRANSPORT_NOT_SUPPORTED, null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
                    String reason = "Q.850;cause=47";
                    sendBye(ltp.getDialog(), reason, null);
                    return;
                }
            }
            ltp.getRemoteMediaTerminal().updateRemoteContact(ack);

            // The transmit key only picks which log line is written; the flow is the same either
            // way.
            if (rmt.getTxHashKey() == null) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug2("ConnectedState::processReinvitationAck:: offer-answer-negotiation ******************** RTP Request ----> RTP Response **********************");
                }
            } else {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug2("ConnectedState::processReinvitationAck:: offer-answer-negotiation ******************** SRTP Request ----> SRTP Response **********************");
                }
            }

            notifyRemote(rmt, ack);
            // Local media is announced only when a receive key was set up.
            if (rmt.getRxHashKey() != null) {
                LocalMediaTerminal lmt = (LocalMediaTerminal) ltp.getConnectionImpl().getMediaTerminal();
                notifyLocal(lmt);

            }

        } catch (RuntimeException re) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        }
    }

    /**
     * Announces to every listener of the local media terminal that media started.
     */
    private void notifyLocal(LocalMediaTerminal lmt) {
        MediaStartedEvent mse = new MediaStartedEvent(lmt, "Answered");
        lmt.notifyAll(mse);
    }

    /**
     * Stores the remote RTP port on the call.
     */
    private void setRtpPort(int rtpPort) {
        getConnection().getCallImpl().setRtpPort(rtpPort);
    }

    /**
     * Stores the remote media host on the call.
     */
    private void setMediaHost(String host) {
        getConnection().getCallImpl().setMediaHost(host);
    }

    /**
     * Turns the remote terminal's media activity into call and media events. Active media gives an
     * UNHOLD CallConnectionActiveEvent and a MediaStartedEvent; inactive media gives a hold event
     * and a MediaStoppedEvent. Without a remote connection only a log line is written and no event
     * is sent.
     */
    private void notifyRemote(RemoteMediaTerminal rmt, Object source) {
        boolean activeMedia = rmt.isMediaActive();
        ConnectionImpl reCon = ltp.getRemoteConnection();
        if (reCon == null) {
            Log.log("===== " + toString() + " Remote connection for " + rmt + " Not Found, " + getConnection().getCall());
            return;
        }
        if (activeMedia) {
            CallConnectionActiveEvent ccae = new CallConnectionActiveEvent(reCon, CallConnectionActiveEvent.Cause.UNHOLD, reCon.getCall().getLastRedirectedDN(), source);
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending media UNHOLD event.");
            }
            // Port and host are stored on the call before the UNHOLD event is dispatched.
            setRtpPort(rmt.getPort());
            setMediaHost(rmt.getHost());
            ltp.dispatchEvent(ccae);
            MediaStartedEvent mse = new MediaStartedEvent(rmt, source);
            rmt.notifyAll(mse);
        } else {
            CallConnectionHoldEvent cche = new CallConnectionHoldEvent(reCon, source);
            ltp.dispatchEvent(cche);
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending media HOLD event.");
            }
            // The stop event records whether the remote side is the one disconnecting, read from
            // the point's disconnecting party.
            boolean isRemoteDisconnect = (LocalTerminationPointImpl.REMOTE_DISCONNECT == ltp.getDisconnectingParty());
            MediaStoppedEvent mse = new MediaStoppedEvent(rmt, source, isRemoteDisconnect);
            rmt.notifyAll(mse);
        }
    }

    /**
     * A CANCEL for a re-INVITE is not expected in this state; it is only logged and nothing else
     * changes.
     */
    void processReinvitationCancelled(DsSipReinvitation reinvite, DsSipCancelMessage cancel) {
        Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[]{ltp, "processReinvitationCancelled", cancel});
    }

    /**
     * Our re-INVITE got a final success response: its SDP updates the remote terminal, the ACK
     * goes out without a body, and only then are postponed events dispatched. Exceptions are
     * logged and not rethrown.
     */
    void processReinvitationAccepted(DsSipReinvitation reinvite) {
        DsSipResponse response = reinvite.getFinalResponse();

        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + " Re-Invite accepted: CSeq=" + response.getCSeqNumber());
        }

        try {
            RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
            rmt.update(response);

            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending ACK for re-invitation, Remote=" + rmt.toString());
            }

            reinvite.sendAck(null);
            dispatchPostponedEvents();
        } catch (RuntimeException re) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        }
    }

    /**
     * Any final rejection of our re-INVITE ends the call: a local disconnect with cause
     * IMPLEMENTATION_ERROR, then a BYE whose reason is the error text, for example one ending in
     * "Re-Invite rejected: 488".
     */
    void processReinvitationRejected(DsSipReinvitation reinvite) {
        String errorMsg = ltp.toString() + " Re-Invite rejected: " + reinvite.getFinalResponse().getStatusCode();

        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "Re-Invite rejected: code=" + reinvite.getFinalResponse().getStatusCode() + ", CSeq="
                    + reinvite.getFinalResponse().getCSeqNumber());
        }

        setDisconnected(errorMsg, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, reinvite.getFinalResponse(), LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
        sendBye(ltp.getDialog(), errorMsg, null);
    }

    /**
     * Sends eventType as the body of an INFO inside the current dialog. IOException is logged
     * under a different key from the other errors, and nothing is thrown to the caller.
     */
    public void sendInfo(String eventType) {
    	if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending Info");
        }

    	try {
        	DsSipInfoMessage info = (DsSipInfoMessage) ltp.getDialog().createSubsequentRequest(DsSipConstants.BS_INFO);
            addCommonHeaders(info);
            addPayload(eventType, info);
            info.addHeader(ltp.getContactHeader());
            ltp.getDialog().sendNonInviteRequest(info);
    	} catch (RuntimeException re) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
        } catch (DsSipParserException e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        } catch (DsSipParserListenerException e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        } catch (DsSipDialogException e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
        } catch (IOException e) {
            Log.log("DS_STACK_FATAL", new Object[]{ltp, e});
        }
    }

    /**
     * The text becomes an unparsed MIME part whose content type is set on the part, while the
     * optional-signal Content-Disposition goes on the message headers.
     */
    private void addPayload(String eventType, DsSipInfoMessage info) throws DsSipParserException, DsSipParserListenerException {
        DsByteString mimebody = new DsByteString(eventType);
        DsMimeUnparsedBody  body = new DsMimeUnparsedBody(mimebody);
        body.setContainingEntityContentType(DS_INFO_CONTENT_TYPE);
        DsSipContentDispositionHeader contentDispHdr = new DsSipContentDispositionHeader(DS_CONTENT_DISPOSITION);
        info.addHeader(contentDispHdr);
        info.addBodyPart(body);
    }

    /**
     * Each incoming INFO is answered with 200 whatever its body, and then a CallFacilityEvent
     * carries the payload, which is empty unless getBodyForInfo found a matching body. If building
     * or sending the response throws, no event is raised.
     */
    void processInfo(DsSipServerTransaction transaction) {
    	try
    	{
    		DsSipRequest req = transaction.getRequest();
    		String payload = this.getBodyForInfo(req);
    		if (Log.isEnabled(Log.DEBUG)) {
    			Log.debug(ltp.getUniqueId() + "ConnectedState:processInfo:Sending 200 resp for INFO");
    		}
    		DsSipResponse sipResponse = new DsSipResponse(200, transaction.getRequest(), null, null);
    		ltp.getProvider().addAdditionalHeaders(sipResponse, ltp.getSessionId());
            transaction.sendResponse(sipResponse);
            ConnectionImpl reCon = ltp.getRemoteConnection();
            CallFacilityEvent cfe = new CallFacilityEvent(reCon, "Facility");
            cfe.setPayload(payload);
            ltp.dispatchEvent(cfe);
    	} catch(RuntimeException re) {
    		if (Log.isEnabled(Log.DEBUG)) {
    			Log.debug(ltp.getUniqueId() + "ConnectedState: processInfo:Exception");
    		}
    		Log.log("STACK_ERROR", new Object[]{re});
    	} catch(Exception e) {
    		if (Log.isEnabled(Log.DEBUG)) {
    			Log.debug(ltp.getUniqueId() + "ConnectedState: processInfo:Exception");
    		}
    		Log.log("STACK_ERROR", new Object[]{e});
    	}
    }

    /**
     * Returns "" unless the content length is positive, the content type equals application/gtd
     * ignoring case and a body is present.
     */
    private String getBodyForInfo(DsSipRequest req) {
    	int contentLen = req.getContentLength();
    	String payload = "";
    	if (contentLen > 0)
    	{
    		DsByteString dsCtype = req.getContentType();
    		String ctype = dsCtype.toString();
    		if(ctype.equalsIgnoreCase("application/gtd"))
    		{
    			DsByteString dsBody = req.getBody();
    			if (dsBody != null)
    				payload = dsBody.toString();
    		}
    	}
       return payload;
    }

    /**
     * @return SIP response code
     */
    int processNotify(DsSipNotifyMessage notifyRequest, DsSipSubscriber subscriber) {
        // Checks the event header, then the body, and returns the status for the caller to answer:
        // 400 for any rejection, 200 when the NOTIFY is accepted, including ignored ones.
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(ltp.getUniqueId() + ltp.toString() + " process " + SipUtil.toPrintableString(notifyRequest));
        } else
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + " Processing NOTIFY ");
            }

        try {
            // A missing Event header, a package other than the telephone-event name or an
            // exception while reading the header each give 400 before the body is examined.
            DsSipEventHeader eventHeader = (DsSipEventHeader) notifyRequest.getHeaderValidate(18);
            if (eventHeader == null) {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + ltp.toString() + " NOTIFY does not have event header");
                }
                return 400;
            } else
                if (!ProviderImpl.DS_TELEPHONY_EVENT_NAME.equals(eventHeader.getPackage())) {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug(ltp.getUniqueId() + ltp.toString() + " NOTIFY has Invalid Event package " + eventHeader.getPackage());
                    }
                    return 400;
                }
        } catch (RuntimeException re) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
            return 400;
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            return 400;
        }
        int dtmfIndex;
        DsByteString dsBody;
        int contentLength = notifyRequest.getContentLength();
        // The body must be exactly 4 bytes with the telephone-event content type; anything else is
        // 400.
        if (contentLength == 4 && DS_TELEPHONY_EVENT_CONTENT_TYPE.equals(notifyRequest.getContentType())) {
            dsBody = notifyRequest.getBody();
            if (dsBody == null) {
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.debug(ltp.getUniqueId() + ltp.toString() + " BAD NOTIFY body is null, but contentLength=" + contentLength);
                }
                return 400;
            }
            // The first byte, read unsigned so 0 to 255, is the index into DTMF_TRNSLATION_TABLE;
            // for example 3 maps to '3' and 10 to '*'.
            dtmfIndex = dsBody.charAt(0) & 0xFF;
            // Only the top bit of the second byte is tested. When it is clear the NOTIFY is
            // accepted with 200 but no digit is delivered.
            int marker = dsBody.charAt(1) & 0x80;
            if (marker == 0) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug1(ltp.getUniqueId() + ltp.toString() + " ignore dtmfIndex=" + dtmfIndex + " because marker is zero, cSeq="
                            + notifyRequest.getCSeqNumber() + ", body=[" + HexUtil.toHexString(dsBody.toByteArray(), contentLength, ' ') + ']');
                }
                return 200;
            } else
                if (dtmfIndex < 0 || dtmfIndex >= DTMF_TRNSLATION_TABLE.length()) {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug(ltp.getUniqueId() + ltp.toString() + " BAD NOTIFY dtmfIndex=" + dtmfIndex);
                    }
                    return 400;
                }
        } else {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + " NOTIFY has wrong contentType=" + notifyRequest.getContentType() + ", or contentLength=" + contentLength);
            }
            return 400;
        }
        // Index 16 maps to hook-flash, which is accepted but not passed on; every other valid
        // index goes to ltp.processDTMF with the request.
        char c = DTMF_TRNSLATION_TABLE.charAt(dtmfIndex);
        if (c != '!') {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(ltp.getUniqueId() + ltp.toString() + " received dtmf=" + c + ", cSeq=" + notifyRequest.getCSeqNumber() + ", body=["
                        + HexUtil.toHexString(dsBody.toByteArray(), contentLength, ' ') + ']');
            }
            ltp.processDTMF(c, notifyRequest);
        } else {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(ltp.getUniqueId() + ltp.toString() + " ignore hook-flash");
            }
        }
        return 200;
    }

    /**
     * Null throws NullPointerException, and no DTMF subscription dialog throws
     * IllegalStateException before anything is sent. Characters must match the table exactly, so
     * lowercase 'a' is illegal. A bad character throws after earlier digits were sent, for example
     * "12x" sends 1 and 2 and then throws.
     */
    void sendDTMF(String dtmf) throws IllegalStateException {
        if (dtmf == null) {
            throw new NullPointerException("illegal null dtmf");
        }

        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " send DTMF <" + dtmf + '>');
        }

        if (ltp.dtmfSubscribeDialog == null) {
            throw new IllegalStateException(toString() + " sendDTMF() is not supported");
        }

        // Reused for every digit; only byte 0 is rewritten, with the digit's table index.
        final byte[] buff1 = { 0, 0, 7, -48 };
        final byte[] buff2 = { 0, -128, 0, 100 };

        int len = dtmf.length();
        // This blocks the calling thread. Each digit sleeps 200 ms between its two NOTIFYs, and
        // digits are separated by 800 ms, with no pause after the last. For example, "123" sleeps
        // 3*200 + 2*800 = 2200 ms. An empty string sends nothing. An interrupt ends it after the
        // digit in progress, with the thread's interrupt flag kept.
        for (int i = 0; i < len; i++) {
            char c = dtmf.charAt(i);
            int index = DTMF_TRNSLATION_TABLE.indexOf(c);
            if (index == -1) {
                throw new IllegalArgumentException("illegal DTMF char=" + c + " in <" + dtmf + '>');
            }
            buff1[0] = (byte) index;
            buff2[0] = buff1[0];
            try {
                sendNotify(buff1);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                sendNotify(buff2);
            } catch (Exception e) {
                Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
                return;
            }
            // pause between digits
            if (i != len - 1) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Builds a NOTIFY in the invite dialog with the telephone-event headers, the contact, an
     * optional User-Agent and the given body, then starts a client transaction and returns without
     * waiting for its response. The debug logs read body[0] as a table index.
     */
    void sendNotify(byte[] body) throws IOException, NullPointerException, DsException {
        DsSipInviteDialog dialog = ltp.getDialog();
        DsSipNotifyMessage notify;
        // Creating the request under the dialog-state lock keeps it from interleaving with the
        // dialog update in processReinvited.
        synchronized (dialog.getDialogState()) {
            notify = (DsSipNotifyMessage) dialog.createSubsequentRequest(DsSipConstants.BS_NOTIFY);
        }
        notify.addHeader(new DsSipEventHeader(ProviderImpl.DS_TELEPHONY_EVENT_NAME));
        notify.addHeader(new DsSipSubscriptionStateHeader(DS_SUBSCRIPTION_STATE_ACTIVE));
        notify.addHeader(ltp.getContactHeader());
        // add user agent header if not null
        String userAgent = ltp.getProvider().getUserAgent();
        if (userAgent != null) {
            notify.addHeader(new DsSipUserAgentHeader(userAgent.getBytes()));
        }

        notify.setBody(body, DS_TELEPHONY_EVENT_CONTENT_TYPE);
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + " Sending NOTIFY with dtmf=" + DTMF_TRNSLATION_TABLE.charAt(body[0]));
        }
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " try to send dtmf=" + DTMF_TRNSLATION_TABLE.charAt(body[0]) + Log.LINE_SEPARATOR
                    + SipUtil.toPrintableString(notify));
        }
        // Responses and errors for the NOTIFY go only to DtmfClientTransactionCallback.
        DsSipClientTransaction txn = DsSipTransactionManager.getTransactionManager().createClientTransaction(notify, new DtmfClientTransactionCallback(), null);
        txn.start();
    }

    // not used; sendNotify() uses DtmfClientTransactionCallback
    @SuppressWarnings("unused")
    class DtmfNotifyerCallback implements DsSipNotifierInterface {

        /**
         * Every callback here only writes debug log lines.
         */
        public void subscribed(DsSipNotifier subscription, DsSipServerTransaction subscribeTxn, long expires) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback subscribed");
            }
        }

        /**
         * Provisional responses are ignored.
         */
        public void provisionalResponse(DsSipNotifier subscription, DsSipResponse response) {
        }

        public void finalResponse(DsSipNotifier subscription, DsSipResponse response) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback finalResponse " + response.getStatusCode() + ' '
                        + response.getReasonPhrase());
            }
        }

        public void timeOut(DsSipNotifier subscription) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback timeOut");
            }
        }

        public void transportError(DsSipNotifier subscription) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback transportError");
            }
        }

        public void subscriptionExpired(DsSipNotifier subscription) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback subscriptionExpired");
            }
        }

    }

    /**
     * Outcomes of DTMF NOTIFY transactions are only logged; a failure or timeout does not stop or
     * change sendDTMF, whose loop does not wait for responses.
     */
    class DtmfClientTransactionCallback implements DsSipClientTransactionInterface {

        /**
         * Provisional responses need no action.
         */
        public void provisionalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response) {
        }

        public void finalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfClientTransactionCallback finalResponse " + response.getStatusCode() + ' '
                        + response.getReasonPhrase());
            }
        }

        /**
         * A timed-out NOTIFY is not retried here.
         */
        public void timeOut(DsSipClientTransaction clientTransaction) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfClientTransactionCallback timeOut");
            }
        }

        public void icmpError(DsSipClientTransaction clientTransaction) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + ".DtmfNotifyerCallback transportError");
            }
        }

    }
}
