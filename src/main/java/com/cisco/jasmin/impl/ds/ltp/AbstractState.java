package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.MediaEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.impl.ds.AbstractMediaTerminal;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.SipUtil;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogState;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAllowEventsHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipByeMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallInfoHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContentDispositionHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReasonHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSupportedHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsURI;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipOutgoingReferRequest;

import java.net.UnknownHostException;
import java.util.Map;

/** 
 *  The base class for any state in the LTP state machine.
 * This class implements the default answers from the RemoteSipStack for any 
 * state. Some subclass's may override its behavior and others implement
 * the default behavior. Also, if there is a need to reuse a behavior for 
 * other states, it is moved to this abstract class.
 * 
 */
/*package*/ abstract class AbstractState  {
	
    private static final
    DsByteString CALL_INFO_PARAM_METHOD =
        new DsByteString("method");

    /**
     * Fixes the telephone-event duration at 2000.
     */
    private static final
    DsByteString CALL_INFO_PARAM_NOTIFY =
        new DsByteString("\"NOTIFY;Event=telephone-event;Duration=2000\"");

    /**
     * Ends right after "Duration=" with no value or closing quote, unlike CALL_INFO_PARAM_NOTIFY.
     */
    public static final
    DsByteString CALL_INFO_VALUE =
        new DsByteString(
			"method=\"NOTIFY;Event=telephone-event;Duration=");

    public static final
    DsByteString ALLOW_EVENTS_VALUE =
        new DsByteString("telephone-event, refer");

    /**
     * Sent on a mode 0 hold that plays music on hold. Its resume counterpart is sent only after
     * this one was sent.
     */
    private static final
    DsByteString CALL_INFO_REMOTECC_HOLD_URI =
        new DsByteString("urn:x-cisco-remotecc:hold");

    private static final
    DsByteString CALL_INFO_REMOTECC_RESUME_URI =
        new DsByteString("urn:x-cisco-remotecc:resume");

    protected static final String CISCO_GTD_BODY = "cisco-gtd";
    
	protected static final
	DsByteString outgoingGTDContentType = new DsByteString("application/gtd");
	protected static final
	DsByteString gtdContentDispositionType = new DsByteString("signal");
	protected static final
	DsByteString gtdContentDispositionHandling = new DsByteString("optional");
	
	// For SRTP fallback
	protected final static
	DsByteString CISCO_SRTP_FALLBACK_SUPPORTED =
					new DsByteString("X-cisco-srtp-fallback");
	
    /**
     * Each AbstractState references to its local termination point. 
	 * All variables from the ltp class are accessed via this reference.
     */
    protected final LocalTerminationPointImpl ltp;
	
	/**
	 * State constant.
	 */
	private final int stateId;
	
	/**
	 * ReInvite creates 2 events, CallConnectionHoldEvent and 
	 * MediaStoppedEvent (for holds) or MediaStartedEvent (for resume).
 	 * These 2 events are created when the reinvite is sent and
	 * dispatched together later.
	 */
	private volatile CallConnectionEvent postponedHoldEvent = null;
	
	/**
	 * @see #postponedHoldEvent
	 */
	private volatile MediaEvent postponedMediaEvent = null;
	
	/**
	 * Whether a remotecc hold Call-Info header was sent with the last hold.
	 */
	private volatile boolean remoteccHold = false;
	
    /**
     * This constructor should always be called from the derived classes.
     * @param ltp local termination point which have this state.
     * @param stateId state id.
     */
	protected AbstractState(LocalTerminationPointImpl ltp, int stateId) {
        // Every state needs its ltp, because all shared data is reached through it.
        if (ltp == null) {
            throw new NullPointerException("illegal null ltp");
        }
        this.ltp = ltp;
        this.stateId = stateId;
	}

    /**
     * Prevents default constructor from being called.
     */
	protected AbstractState() {
        // Always throws, so a state cannot exist without an ltp and a state id.
        throw new IllegalStateException("invalid constructor");
	}
	
	/** 
	 * Activates this state.
	 */
	/* package */
    abstract void activate() throws IllegalStateException;
	
	/**
     * Disconnects the connection in this state.
	 *
	 * @param cause             disconnect cause.
	 * @param code              Q.850 cause code for the Reason header
	 * @param applicationData  call level data created by application
	 */
	/* package */
	abstract void disconnect(int cause, int code,
							Map<String, String> applicationData) throws IllegalStateException;
								
	/////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "State=" + LocalTerminationPointImpl.State.toString(stateId);
	}
	 
    /**
     * Returns the state id associated with this state.
     * @return stateId.
     */
    /*package*/ int getStateId() {
        return stateId;
    }
	 
    /**
     * return the Connection for which the state was created.
     * @return connection.
     */
    /*package*/ ConnectionImpl getConnection() {
        return ltp.getConnectionImpl();
    }

    /**
     * deault behavior - cause IllegalStateException.
     * this function will be overriden by specific states.
     */
    void connect(String address) throws IllegalStateException {
		// The state-machine operations below all throw by default. A state that allows an
		// operation overrides it.
		throw new IllegalStateException(ltp.toString() + " ::connect");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
	void connect(String address, String sdp, int destPort) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::connect");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
	void connect(String address, String sdp, int destPort,
				 String sessionxmlBody) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::connect");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
    void accept() throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::accept ");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 *@param reason            reject reason.
	 *@param code              specify the code number
	 */
    void reject(int reason, int code) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() +
										" ::reject, reason=" + reason);
	}

	/**
	 * default behavior - cause IllegalStateException.
	 *@param dest              DN to redirect to
	 */
    void redirect(String dest) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() +
										" ::redirect, address=" + dest);
	}


	/**
	 * default behavior - cause IllegalStateException.
	 */
    void answer() throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::answer ");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
    void startMedia() throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::startMedia");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
    void stopMedia() throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() + " ::stopMedia");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
    void transfer(String address, int type, boolean permitCallForwarding,
		              Map<String, String> attributes) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() +
		                                " ::transfer, address=" + address);
	}

	/**
	 * default behavior - cause IllegalStateException.
	 */
    void cancelTransfer() throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() +
		                               " ::cancelTransfer");
	}

	/**
	 * default behavior - cause IllegalStateException.
	 *@param dtmf The String to play on the media.
     */
    void sendDTMF(String dtmf) throws IllegalStateException {
		throw new IllegalStateException(ltp.toString() +
										" ::sendDTMF" + dtmf);
	}
	 
	/**
     * default behavior - cause IllegalStateException.
     *@param result boolean that indicate the result.
     */
    void setTransferResult(boolean result, Object reason)
	                                throws IllegalStateException {
	    throw new IllegalStateException(ltp.toString() +
	                                    " ::transferResult = " + result);
	}	
											   
    ////////////////////////////////////////////////////////////////////////
	// none state machine methods
	////////////////////////////////////////////////////////////////////////
	 
    /**
     * Signal the stack that this ltp got the final disconnection event.
	 *
     * @param reason Human readable reason for disconnection..
     * @param cause the cause of the local ltp
     * @param source either an exception or the incoming message (or a timeout indication)
	 * that caused this to happen.
     * @param disconnectType the disconnecting party
     * @param applicationData a key, value pair list of app created data
     */
    /* package */
    void setDisconnected(String reason, int cause, Object source,
                                        int disconnectType, Map<String, String> applicationData) {
        // A null reason throws. A null source is replaced by a fresh exception, so the event
        // always carries a stack trace to where the disconnect began.
        if (reason == null) {
            throw new NullPointerException("illegal null reason");
        }
        if (source == null) {
            source = new Exception("Stack trace");
        }
		if(Log.isEnabled(Log.DEBUG))
		{
	        Log.debug( ltp.getUniqueId() + ltp.toString() + "setDisconnected " + reason +
	                ", cause=" + CallConnectionDisconnectedEvent.Cause.
	                toString(cause));
		}

        // Set before the DisconnectedState is activated, so the activation and the event see the
        // party that disconnected.
        ltp.setDisconnectingParty(disconnectType);
        ConnectionImpl connection = getConnection();
        CallConnectionDisconnectedEvent ccde =
                new CallConnectionDisconnectedEvent(connection, cause,
                                                    disconnectType, source);
        DisconnectedState state = new DisconnectedState(ltp, ccde);
        state.activate();
       // outside mode 0 the whole call is dropped
        if (ltp.getConfiguration().getMode() != Configuration.Mode.CME){
	        if(Log.isEnabled(Log.DEBUG1))
			{
            	Log.debug1(ltp.getUniqueId() + ltp.toString() +
                       " Drop Call because mode= " +
                       Configuration.Mode.toString(ltp.getConfiguration().getMode()));
			}
            CallImpl call = connection.getCallImpl();
            call.setApplicationData(applicationData);
            CallDroppedEvent cdEvent =
              new CallDroppedEvent(call,cause,source);
            call.processCallDroppedEvent(cdEvent);
        }
	}
	
	////////////////////////////////////////////////////////////////////////
	// LocalTermination SIP callbacks
	////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new SDP body for the the required media terminal and port.
     *@param onHold Whether to set hold for the binding or not
	 *
	 *@return SDPBodyImpl for the specified address, or null if forwarding could not start.
	 */
	SDPBodyImpl getSDPBody(boolean onHold, int messageType) {
		int port = ltp.getMediaPort();
		String host = ltp.getMediaHost();

		// set MediaFilter.
		MediaFilter mf = ltp.getMediaFilter();
		if (mf != null) {
			port = mf.getLocalPort();
			// next instructions for ReInvite generate on hold or on resume
			if (onHold) {
				mf.stopForwarding();
			} else {
				host = mf.getLocalHostAddress();
				mf.setDTMFPayloadType(ltp.getDTMFPayloadType());
				try {
					mf.startForwarding(ltp.getMediaHost(), ltp.getMediaPort());
				} catch (UnknownHostException uhe) {
					Log.log("MF_START_FORWARDING_ERROR", new Object[] {uhe});
					// The failure is logged and null is returned instead of an exception, so
					// callers must handle a null body.
					return null;
				}
			}
		}
		RemoteMediaTerminal remoteMediaTerminal = ltp.getRemoteMediaTerminal();
		String cryptoHashKey = remoteMediaTerminal.getTxHashKey();
		int cryptoTag = remoteMediaTerminal.getCryptoTag();
        if(Log.isEnabled(Log.DEBUG1))
		{
    	    Log.debug1(ltp.getUniqueId() + ltp.toString() + " create sdpBody for " +
    	              host + ':' + port);
		}
		
		
		return new SDPBodyImpl(host, port, ltp.getCodecs(),
												ltp.getDTMFPayloadType(),
												onHold,
												ltp.getConfiguration().getHoldType(),
												messageType,
												cryptoHashKey,
												cryptoTag);
	}


    /**
     * Send terminate to the request.
     * @param dialog the dialog which should send the BYE request.
     * @param reason reason of termination.
     * @param also value of an Also header to add, or null.
     */
    void sendBye(DsSipInviteDialog dialog, String reason, String also) {
	// A null reason also throws, with the same message as a null dialog.
	if (dialog == null || reason == null) {
	    throw new NullPointerException("illegal null dialog");
	}
	if(Log.isEnabled(Log.DEBUG1))
	{
	    Log.debug1(ltp.getUniqueId() + ltp.toString() +
	          " try to terminate dialog, because of " + reason);
	}
	// A BYE is sent at most once per dialog. Later calls only log.
	if (dialog.getBye() != null) {
            if(Log.isEnabled(Log.DEBUG2))
			{
		        Log.debug2(ltp.getUniqueId() + ltp.toString() +
		                   " Bye already has been sent for dialog " + dialog);
			}
		} else {
		    try {
                DsSipByeMessage bye = dialog.createBye();
		// Add Also header if any
		if (also != null) {
	            SipAlsoHeader alsoHeader = new SipAlsoHeader(new
			    DsByteString(also));
                    bye.addHeader(alsoHeader);
                }

			    DsSipReasonHeader reasonHeader =
				    new DsSipReasonHeader(new DsByteString(reason));
			    bye.addHeader(reasonHeader);
				addCommonHeaders(bye);
				// The GTD body from application data, if any, becomes the BYE body.
				setGtd(bye);
			testViaHeader(bye);
			bye.removeHeaders(9);
            if(Log.isEnabled(Log.DEBUG))
			{
            	Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending BYE ");
			}
				// A dialog already terminated gets no BYE, even though one was built.
				if (false == dialog.isDialogTerminated()) {
					dialog.terminate(bye);
				} else {
		    	if (Log.isEnabled(Log.DEBUG)) {
		        	Log.debug(ltp.getUniqueId() + ltp.toString() +
			            "Dialog is already terminated so not sending BYE");
		    }
		}
			} catch (RuntimeException re) {
			    Log.log("STACK_ERROR", new Object[] {ltp, re});
			} catch (Exception e) {
			    Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
		}
	    }
    }

       /**
     * Add JasminHeaders to the sip message to enable mediastack support.
     *
     * @param message SIP message
     *
     * @exception DsSipParserListenerException
     */
    void addMediaJasminHeaders(DsSipMessage message)
	throws DsSipParserException, DsSipParserListenerException {
	if (message == null) {
	    throw new NullPointerException("illegal null message");
	}
	Configuration conf = ltp.getConfiguration();
	if (conf.getDtmfAvtPayloadType() == -1) {
	    String url =
		    "sip:" + conf.getLocalHost() + ':' + conf.getLocalPort();
	    DsByteString callInfoUrl = new DsByteString(url);
        DsSipCallInfoHeader callInfoHeader =
                new DsSipCallInfoHeader(callInfoUrl);
        callInfoHeader.setParameter(CALL_INFO_PARAM_METHOD,
                CALL_INFO_PARAM_NOTIFY);
        message.addHeader(callInfoHeader);

	DsSipAllowEventsHeader
		allowEventHeader = new DsSipAllowEventsHeader(ALLOW_EVENTS_VALUE);
	    message.addHeader(allowEventHeader);
	}
	if(ltp.getProvider().isSRTPFallBack()) {
	    if(Log.isEnabled(Log.DEBUG)) {
	        Log.debug(ltp.getUniqueId()
                  + ltp.toString() + "Setting X-cisco-srtp-fallback Supported header ");
	    }
	    // Add the SRTP Fallback supported header.
	    DsSipSupportedHeader ciscoSrtpFallback =
	        new DsSipSupportedHeader(CISCO_SRTP_FALLBACK_SUPPORTED);
	    message.addHeader(ciscoSrtpFallback);
	}
		 // Add Session-Expires header from the original invite
		if (ltp.getInvitation() != null) {
			DsSipRequest request = ltp.getInvitation().getInvite();
            SipUtil.addSessionExpiresHeader(request, message);
		}
	    // Common headers are always added last, whichever of the optional headers above were set.
	    addCommonHeaders(message);
    }

      void addCommonHeaders(DsSipMessage message)
    throws DsSipParserException, DsSipParserListenerException {
    	 if (message == null) {
    	      throw new NullPointerException("illegal null message");
    	    }
    	/*
    		Add the GCID to all the in-dialog requests.
    		The GCID is set only in mode 0. For other modes
    		it stays null.
    	*/
    	 String gcId = null;
    	// Only mode 0 passes a global call id. Every other mode passes null to the provider.
    	if ( ltp.getConfiguration().getMode() == Configuration.Mode.CME) {

    		gcId = ltp.getGlobalCallId();

    	}

    	  ltp.getProvider().addCommonHeaders(message,gcId);
    	   ltp.getProvider().addAdditionalHeaders(message,
    																												ltp.getSessionId());
    }

	/**
	 * Set the necessary values in the outgoing requests Via header. This includes
	 * the local interface ,protocol, port and branch.
	 *
	 * @param request DsSipRequest object that has a header.
	 */
	void testViaHeader(DsSipRequest request) {
		Configuration configuration = ltp.getConfiguration();
		SipUtil.testViaHeader(request,configuration.getLocalHost(),
				configuration.getLocalPort(),
				ltp.getProvider().getControlTransportType());

	}

    /**
     * Tests this ltp media parameters.
     *
     * @return <tt>true</tt> only if ltp media parameters are valid
     * @param msg String to output in the log for debug purpose.
     */
  
    final boolean hasMedia(String msg) {
    	
        // A null msg throws even when the media is valid. The message is logged only when the
        // media terminal is invalid.
        if (msg == null) {
            throw new NullPointerException("illegal null msg");
        }
        AbstractMediaTerminal amt = getConnection().getAbstractMediaTerminal();
        boolean media = amt.isValid();
        if (!media) {
        	if(Log.isEnabled(Log.DEBUG))
	        Log.debug(ltp.getUniqueId() + ltp.toString() + "::" + msg +
                                            " - Illegal media param:" + amt);
        }
        return media;
    }

    /**
     * Sends a reinvite message and prepares the hold/resume events.
     *@param onHold Whether to set/reset the onHold attribute
     *@param playMusicOnHold Whether to request a remotecc hold
     */
    boolean reinvite(boolean onHold, boolean playMusicOnHold) {
        String action = onHold ? "on" : "off";
	   if(Log.isEnabled(Log.DEBUG1))

       	   Log.debug1(ltp.getUniqueId() + ltp.toString() +
                  " try to set " + getConnection() + ' ' + action + "-Hold");
		
        // A null body from getSDPBody fails at setBody inside the try. It then ends in the same
        // disconnect and BYE path as a stack error.
        SDPBodyImpl sdpBody = getSDPBody(onHold, SDPBodyImpl.MessageType.REQUEST);
        Exception ex = null;
        Configuration conf = ltp.getConfiguration();
        if (conf.getUser() != null && conf.getPassword() != null) {
            new DsAnswerChallengeImpl(ltp, conf.getUser(),
                                                conf.getPassword());
        }
        DsSipInviteMessage invite = null;
        try {
            DsSipInviteDialog dialog = ltp.getDialog();
            DsSipDialogState state = dialog.getDialogState();
            // Creating the reinvite, adding headers, sending it and recording the postponed events
            // all run under the dialog state's lock, as one step.
            synchronized (state) {
                invite = dialog.createReinvite(null);
                invite.setBody(sdpBody.getBytes(), sdpBody.getDsContentType());
				
                testViaHeader(invite);
				// If setting on hold then add custom header
				if (onHold && playMusicOnHold &&
					conf.getMode() == Configuration.Mode.CME)
				{
					DsURI uri = DsURI.constructFrom(CALL_INFO_REMOTECC_HOLD_URI);
		            DsSipCallInfoHeader callInfoHeader =
        		        new DsSipCallInfoHeader(uri);
	            	invite.addHeader(callInfoHeader);
					// Remembered so the next resume sends the matching remotecc resume URI, and
					// only then.
					remoteccHold = true;
					// Send out any required Jasmin headers
					addMediaJasminHeaders(invite);					
				}
				else // Do any standard processing (this handles remote-cc)
				if (!onHold && conf.getMode() == Configuration.Mode.CME)
				{
					if (remoteccHold) {
						DsURI uri = DsURI.constructFrom
							(CALL_INFO_REMOTECC_RESUME_URI);
		            	DsSipCallInfoHeader callInfoHeader =
        		       		 new DsSipCallInfoHeader(uri);
	                	invite.addHeader(callInfoHeader);
						remoteccHold = false;
					}
					// Send out any required Jasmin headers
					addMediaJasminHeaders(invite);
				}
				else if (ltp.getDTMFPayloadType() == -1) {
					addMediaJasminHeaders(invite);
				}
				else {
					addCommonHeaders(invite);
				}
				if(Log.isEnabled(Log.DEBUG))
				{
	        	   Log.debug(ltp.getUniqueId() + ltp.toString() +
                      "sending re-Invite for " + action + "-Hold, CallId: "+invite.getCallId());
				}
	            if(Log.isEnabled(Log.DEBUG2))
				{
	        	   Log.debug2(ltp.getUniqueId() + ltp.toString() +
                      " try to send re-invite" + Log.LINE_SEPARATOR + invite.toString());
				}
                dialog.reinvite(invite);
				// This runs after the reinvite has left. If events from an earlier reinvite are
				// still pending, its IllegalStateException is caught below as a RuntimeException.
				// The call is then disconnected even though the reinvite went out.
				createPostponedEvents(onHold, invite);
                return true;
            }
        } catch (RuntimeException re) {
            Log.log("STACK_ERROR", new Object[] {ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
            // Only checked exceptions are kept as the source. For a RuntimeException, ex stays
            // null and setDisconnected substitutes a stack-trace exception.
            ex = e;
        }
        String errorMsg = "reinvite error for " + action + " media";
		
        setDisconnected(errorMsg, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, ex, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
        sendBye(ltp.getDialog(), errorMsg, null);
        return false;
    }
  
  
    /**
	 * Creates events for dispatching to client.
	 */
	private synchronized void createPostponedEvents(	boolean onHold,
														DsSipInviteMessage source) {
														
		// One reinvite fills both events and one dispatch empties both. Creating again before a
		// dispatch throws, so holds and resumes never overlap unnoticed.
		if (postponedHoldEvent != null || postponedMediaEvent != null) {
			String errMsg = toString()
						+ " NON-empty postponed events: "
						+ "hold=" + postponedHoldEvent
						+ ", media="+ postponedMediaEvent;
			Log.log(errMsg);
			throw new IllegalStateException(errMsg);
		}
		ConnectionImpl connection = getConnection();
		AbstractMediaTerminal amt = connection.getAbstractMediaTerminal();
		if (onHold) {
			// The MediaStoppedEvent is flagged as remote when the recorded disconnecting party is
			// 2.
			boolean isRemoteDisconnect = (LocalTerminationPointImpl.REMOTE_DISCONNECT
					== ltp.getDisconnectingParty());
			postponedHoldEvent = new CallConnectionHoldEvent(connection, source);
			postponedMediaEvent = new MediaStoppedEvent(amt, source,
														isRemoteDisconnect);
		} else {
			postponedHoldEvent = new CallConnectionActiveEvent
						(connection,
						CallConnectionActiveEvent.Cause.UNHOLD,
						connection.getCall().getLastRedirectedDN(),
						source );
			postponedMediaEvent = new MediaStartedEvent (amt, source);
		}
	}

	/**
	 * Sends events to client.
	 */
	synchronized void dispatchPostponedEvents() {
		// Both events must be present. A dispatch without a preceding reinvite throws and leaves
		// the fields untouched.
		if (postponedHoldEvent == null || postponedMediaEvent == null) {
			String errMsg = toString()
								+ " empty postponed events: "
								+ "hold=" + postponedHoldEvent
								+ ", media="+ postponedMediaEvent;
			Log.log(errMsg);
			throw new IllegalStateException(errMsg);
		}
		ConnectionImpl connection = getConnection();
		AbstractMediaTerminal amt = connection.getAbstractMediaTerminal();

		// The hold or active event goes out before the media event. Both fields are cleared only
		// after both were delivered.
		ltp.dispatchEvent(postponedHoldEvent);
		amt.notifyAll(postponedMediaEvent);

		postponedHoldEvent = null;
		postponedMediaEvent = null;
	}
  
    
    /**
     * The Contact is always built from the remote terminal's contact. The given address only has
     * to be non-null, and afterwards it holds the rebuilt value used in the disconnect reason.
     */
    void redirectImpl(String address) throws IllegalStateException {
        if (address == null) {
            throw new NullPointerException("illegal null address");
        }
        // Only an inbound call can be redirected.
        if (!ltp.inbound) {
            throw new IllegalStateException(ltp.toString() +
                                            " Outbound call");
        }
        address = "<sip:cvp@" + ltp.getRemoteMediaTerminal().getRemoteContact() + ">";
        try {
            DsSipContactHeader contact =
                    new DsSipContactHeader(address.getBytes());
            DsSipInviteDialog dialog = ltp.getDialog();
            // With a dialog the 302 goes out through it. Without one, it goes through the pending
            // invitation, under the invitation's lock.
            if (dialog != null) {
            	if(Log.isEnabled(Log.DEBUG1))
				{
                	Log.debug1(ltp.getUniqueId() + ltp.toString() +
                      " dialog: " + dialog.toString() + Log.LINE_SEPARATOR +
                      "dialogState: " + dialog.getDialogState().toVerboseString() +
                      ", terminated=" + dialog.isDialogTerminated());
				}
                DsSipResponse redirect = dialog.createResponse(Connection.RejectReasonCode.REDIRECT, contact);
				addCommonHeaders(redirect);
				// Add in reason header
			    String reason = "Q.850;cause=47";
				DsSipReasonHeader reasonHeader = new DsSipReasonHeader(new DsByteString(reason));
				redirect.addHeader(reasonHeader);		    
                if(Log.isEnabled(Log.DEBUG))
				{
	                Log.debug( ltp.getUniqueId() + ltp.toString() +
                      " Sending redirect");
	                Log.debug("RemoteContact " + ltp.getRemoteMediaTerminal().getRemoteContact());
				}
                dialog.reject(redirect);
            } else {
                DsSipInvitation invitation = ltp.getInvitation();
                synchronized (invitation) {
                    DsSipResponse redirect = invitation.createResponse
                            (Connection.RejectReasonCode.REDIRECT, null, contact);
					addCommonHeaders(redirect);
				
					// Add in reason header
	 			    String reason = "Q.850;cause=47";
	    			DsSipReasonHeader reasonHeader = new DsSipReasonHeader(new DsByteString(reason));
    				redirect.addHeader(reasonHeader);
					
					
                	if(Log.isEnabled(Log.DEBUG))
					{
	                Log.debug( ltp.getUniqueId() + ltp.toString() +
                           " Sending redirect: address = " + address);
					}
                    invitation.reject(redirect);
                }
            }
        } catch (RuntimeException re) {
            Log.log("STACK_ERROR", new Object[] {ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
        }
        // Runs even when sending the 302 failed, since errors above are only logged.
        setDisconnected("local redirect to " + address,
                        CallConnectionDisconnectedEvent.Cause.NORMAL, null,
                        LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    	}
		
	/** 
	 *@param response is the outgoing structure.
	 @param cause is the cause of the included redirect/reject/error event.
	 */
	private void addReasonHeader(DsSipResponse response, int cause)
	throws DsSipParserException, DsSipParserListenerException{

		// Q.850 causes lie in 1 to 127. Any other cause, such as 0 or 128, adds no Reason header.
		String reason="";

		// If the cause is valid, we should add a reason header otherwise not.
		if ((cause > 0) && (cause < 128))
		{
			reason = "Q.850;cause="+cause;
	
			// Add in reason header
			DsSipReasonHeader reasonHeader =
				new DsSipReasonHeader(new DsByteString(reason));
			response.addHeader(reasonHeader);
		}
	}

    void sendReject(int rejectCause, int code) throws IllegalStateException {
        
        // Only 4xx and 5xx responses may be sent. For example, 486 / 100 = 4 passes, while 302 and
        // 603 throw, and so does -486, which gives -4.
        int rejectClass = rejectCause / 100;
        if (rejectClass != 4 && rejectClass != 5) {
            throw new IllegalArgumentException(
                    "illegal rejectCause=" + rejectCause);
        }
        // Only an inbound call can be rejected.
        if (!ltp.inbound) {
            throw new IllegalStateException(ltp.toString() +
                                            " Outbound call");
        }
        if(Log.isEnabled(Log.DEBUG1))
		{
	        Log.debug1(ltp.getUniqueId() + ltp.toString() +
                  " try to reject call, rejectCause=" + rejectCause);
		}
        try {
            DsSipInviteDialog dialog = ltp.getDialog();
            // The dialog path adds the Reason header before the common headers; the invitation
            // path adds it after them.
            if (dialog != null) {
                DsSipResponse response = dialog.createResponse(rejectCause);
				addReasonHeader(response, code);
				addCommonHeaders(response);
                if(Log.isEnabled(Log.DEBUG))
				{
	               Log.debug( ltp.getUniqueId() + ltp.toString() +
                           "Sending reject response:" + response.getStatusCode());
				}
                dialog.reject(response);
            } else {
                DsSipInvitation invitation = ltp.getInvitation();
                synchronized (invitation) {
                    DsSipResponse response =
                            invitation.createResponse(rejectCause, null, null);
					addCommonHeaders(response);
					if(Log.isEnabled(Log.DEBUG))
					{
	               		Log.debug( ltp.getUniqueId() + ltp.toString() +
                           "Sending reject response:" + response.getStatusCode());
					}
					addReasonHeader(response, code);
                    invitation.reject(response);
                }
            }
        } catch (RuntimeException re) {
            Log.log("STACK_ERROR", new Object[] {ltp, re});
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[] {this, e});
        }
	}


	void processAck(DsSipInviteDialog dialog) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processAck", dialog.getAck()});
	}

	// Event notification from lower layers
	void processInfo(DsSipServerTransaction transaction) {
        if(Log.isEnabled(Log.DEBUG))
	{
		Log.debug(ltp.getUniqueId() + "AbstractState:processInfo: Not implemented.");
	}
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processInfo"});
	}

	void processInfoResponse(DsSipResponse response) {
        if(Log.isEnabled(Log.DEBUG))
	{
		Log.debug(ltp.getUniqueId() + "AbstractState:processInfoResponse: Not implemented.");
	}
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processInfoResponse"});
	}

	void processTerminated(DsSipInviteDialog dialog) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processTerminated", dialog.getBye()});
	}

    void processCanceled(DsSipCancelMessage cancel) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processCanceled", cancel});
	}

	void processReinvited(DsSipReinvitation reinvitation) {
		// States that do not override this still answer an unexpected reinvite with 500, so the
		// peer's transaction completes.
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReinvited", reinvitation.getInvite()});
		try {
			DsSipResponse response = reinvitation.createResponse(500, null, null, null);
			reinvitation.answer(response);
		} catch (Exception e) {
			Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
		}
	}

	void processReinvitationCancelled(DsSipReinvitation reinvite,
									 DsSipCancelMessage cancel) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReinvitationCancelled", cancel});
	}

	void processReinvitationAck(DsSipReinvitation reinvite) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "ReinvitationAck", reinvite.getAck()});
	}

	void processReinvitationAccepted(DsSipReinvitation reinvite) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "ReinvitationAccepted", reinvite.getFinalResponse()});
		try {
			// An unexpected accepted reinvite is ACKed first and the dialog is then ended with a
			// BYE.
			reinvite.sendAck(null);
			DsSipInviteDialog dialog = reinvite.getDialog();
			DsSipByeMessage bye = dialog.createBye();
			testViaHeader(bye);
			dialog.terminate(bye);
		} catch (Exception e) {
			Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
		}
	}

	void processReinvitationRejected(DsSipReinvitation reinvite) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReinvitationRejected", reinvite.getFinalResponse()});
	}

    int processNotify(DsSipNotifyMessage notifyRequest,
							  DsSipSubscriber subscriber) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processNotify", notifyRequest});
		// Returned as the response code for the NOTIFY.
		return 500;
	}

	void processProvisionalResponse(DsSipResponse response,
											DsSipInviteDialog dialog) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processProvisionalResponse", response});
	}

	void processAccepted(DsSipInviteDialog dialog) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processAccepted", dialog.getFinalResponse()});
		try {
			// An unexpected 2xx is ACKed before the BYE that ends the dialog.
			dialog.sendAck(null);
			DsSipByeMessage bye = dialog.createBye();
			testViaHeader(bye);
			dialog.terminate(bye);
		} catch (Exception e) {
			Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
		}
	}

	void processRejected(DsSipResponse response) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processRejected", response, new Exception("stack trace")});
	}

	void processTimeOut() {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processTimeout", null});
	}

	void processTransportError() {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processTransportError", null});
	}
	
	void processReferAccepted(DsSipOutgoingReferRequest orr) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReferAccepted", orr.getFinalResponse()});
	}
	
	void processReferProceeding(DsSipOutgoingReferRequest orr) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReferProceeding", 
				orr.getProvisionalResponse()});
	}
	
	void processReferRejected(DsSipOutgoingReferRequest orr) {
		Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", new Object[] {ltp, "processReferRejected", 
				orr.getFinalResponse()});
	}
	
	/** Set the GTD parameters in the request
	*/
	private void setGtd(DsSipRequest request) 
		throws DsSipParserException, DsSipParserListenerException {
	    
	    ConnectionImpl connection = getConnection();
        CallImpl call = connection.getCallImpl();
        
	 	// Set the GTD parameters into the request
		if (call.getApplicationData() != null && 
		call.getApplicationData().get (CISCO_GTD_BODY) != null) {	

			DsByteString outgoingGTDBody = new DsByteString
					(call.getApplicationData().get(CISCO_GTD_BODY));

			request.setBody(outgoingGTDBody,outgoingGTDContentType);
			DsSipContentDispositionHeader cdHeader = new
				DsSipContentDispositionHeader
					(gtdContentDispositionType);
			cdHeader.setHandling(gtdContentDispositionHandling);
			request.addHeader(cdHeader);
		}
	}
	
	/**
	 * Does nothing by default.
	 */
	public void sendInfo(String eventType)
	{
	}

}
