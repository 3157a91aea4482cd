/*
 * Acts as the local SIP signaling end of one call leg and is tied to one RemoteMediaTerminal. It
 * keeps the current AbstractState object and passes every media-control action and every SIP
 * dialog, refer and INFO callback to it, so that state decides what each call means. States can be
 * swapped through setState. The constructors fill in the call id, plus the dialog and invitation
 * for inbound calls, and then run init, which builds the SIP address and Contact header and starts
 * the leg in IdleState. All listener callbacks except processDTMF are synchronized on the
 * instance, and re-INVITEs that arrive while ALERTED wait in a queue until the next ACK. The class
 * also tracks call duration, the disconnecting party and the Session-ID value, and it dispatches
 * connection, answered and DTMF events.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallEvent;
import com.cisco.jasmin.events.DTMFReceivedEvent;
import com.cisco.jasmin.impl.ds.AbstractMediaTerminal;
import com.cisco.jasmin.impl.ds.AbstractSignalingController;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.InboundCallInfo;
import com.cisco.jasmin.impl.ds.ProviderImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.SignalingController;
import com.cisco.jasmin.impl.ds.SipUtil;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipOutgoingReferRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Used as a SignalingControllerImpl in the communication with DynamicSoft's SIP library.
 */
public class LocalTerminationPointImpl
    extends AbstractSignalingController
    implements DTMFProcessor, InvitationListener,
               InvitationDialogListener, ReInvitationListener, SignalingController {

    /**
     * True only when built from InboundCallInfo. init reads it to choose which transport type goes
     * into the Contact header.
     */
    protected final boolean inbound;

    /**
     * Integer ids that getState returns through the current AbstractState. The values run
     * consecutively from 1000 (IDLE) to 1006 (DISCONNECTED).
     */
    public static class State {

        public static final int IDLE = 1000;

        public static final int ALERTED = 1001;

        public static final int CONTACTING = 1002;

        public static final int CONNECTED = 1003;

        public static final int TRANSFERRING = 1004;

        public static final int TRANSFERRED = 1005;

        public static final int DISCONNECTED = 1006;

        /**
         * Any id outside 1000-1006 falls to the default branch, so 999 gives "Unknown state 999"
         * and no exception is thrown.
         */
        public static String toString(final int state) {
            switch (state) {
            case IDLE:
                return "IDLE";
            case ALERTED:
                return "ALERTED";
            case CONTACTING:
                return "CONTACTING";
            case CONNECTED:
                return "CONNECTED";
            case TRANSFERRING:
                return "TRANSFERRING";
            case TRANSFERRED:
                return "TRANSFERRED";
            case DISCONNECTED:
                return "DISCONNECTED";
            default:
                return "Unknown state " + state;
            }
        }
    }

    private static final String SIP_COLON = "sip:";

    /**
     * Each constructor registers this object with the terminal. getRemoteConnection finds the
     * matching connection by object identity against this field, not by equality.
     */
    private RemoteMediaTerminal remoteMediaTerminal = null;

    /**
     * Null until init installs IdleState. It is volatile so that the unsynchronized API methods
     * see the latest object stored by setState, even when synchronized callbacks on other threads
     * replaced it.
     */
    private volatile AbstractState state = null;

    /**
     * Stays null until createMediaFilter is called.
     */
    private MediaFilter mediaFilter = null;

    private final String callId;

    /**
     * Inbound legs take it from InboundCallInfo. Other legs get it through setDialog, which
     * refuses to replace one non-null dialog with another.
     */
    private DsSipInviteDialog dialog = null;

    /**
     * Assigned at most once while non-null. setInvitation throws if a value is already present.
     */
    private DsSipInvitation invitation = null;

    /**
     * Built once in init from the computed address and then returned unchanged by
     * getContactHeader.
     */
    private DsSipContactHeader contact;

    private boolean replacing = false;

    private boolean doNotSendRinging = false;

    /**
     * A one-shot pass used by dispatchEvent in CME mode. Setting it lets exactly one disconnected
     * or failed connection event through, and dispatchEvent then clears it again.
     */
    private boolean deliverNonLocalEvent = false;

    /** The number that was dialled. */
    private String dialedNumber = "";

    /**
     * DTMFSubscribeDialog
     */
    public DsSipSubscribeDialog dtmfSubscribeDialog = null;

    /**
     * Holds the raw id. callIdentifierString holds the log prefix built from it, and both are
     * assigned together in setUniqueId.
     */
    private String uniqueId = "";       // Set by setUniqueId

    private String callIdentifierString = "";
    
    /**
     * Compared with the remote terminal's DN in getCallDuration so that those legs report this
     * fixed name instead of the local DN.
     */
    private static final String ASR = "asr";
    
    private static final String TTS = "tts";

    /**
     * UDP unless setControlTransportType finds the code it checks. Only inbound legs use this
     * value in init.
     */
    private DsSipTransportType controlTransportType = DsSipTransportType.T_UDP; // Set by setControlTransportType()

    // /////////////////////////////////////////////////////
    // Timing stats
    // /////////////////////////////////////////////////////

    /** Creation time of LocalTerminationPoint */
    private long m_create_time = 0L;

    /** Duration of the call */
    private long m_call_duration = 0L;
    
    /**
     * Re-INVITEs received while ALERTED, kept in arrival order. Every access happens inside a
     * synchronized method, and each ACK takes out at most one entry.
     */
    private List<DsSipReinvitation> reinviteQueue = new LinkedList<DsSipReinvitation>();

    public final static int UNKNOWN_DISCONNECT = 0;

    public final static int LOCAL_DISCONNECT = 1;

    public final static int REMOTE_DISCONNECT = 2;

    /**
     * Holds one of the three codes above and starts as UNKNOWN_DISCONNECT. printDisconnectType
     * turns it into text for getCallDuration.
     */
    private int m_disconnecting_party = UNKNOWN_DISCONNECT;

    /** Local SessionId for global-Session-ID header. */
    private String localSessionId = "";

    /** Remote SessionId for global-Session-ID header */
    private String remoteSessionId = "";
    
    /** SessionId value to be added in the message */
    private String sessionIdHdrValue = "";
    
    /**
     * Stays null unless the attribute constructor or setAttributes supplies a map.
     */
    private Map<String, String> attributes;
    
    private DsSipHeaderList sipheaderList = null;

    private DsMimeBody sipMimebody = null;

    /**
	 * @return the sipheaderList
	 */
	public DsSipHeaderList getSipheaderList() {
		return sipheaderList;
	}

	/**
	 * @param sipheaderList the sipheaderList to set
	 */
	public void setSipheaderList(DsSipHeaderList sipheaderList) {
		this.sipheaderList = sipheaderList;
	}

	/**
	 * @return the sipMimebody
	 */
	public DsMimeBody getSipMimebody() {
		return sipMimebody;
	}

	/**
	 * @param sipMimebody the sipMimebody to set
	 */
	public void setSipMimebody(DsMimeBody sipMimebody) {
		this.sipMimebody = sipMimebody;
	}

	private static final DsByteString SESSION_ID = new DsByteString("Session-ID");

    /**
     * Always throws, so every instance has to come from a constructor that supplies a provider, DN
     * and terminal.
     */
    private LocalTerminationPointImpl() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new instance of LocalTerminationPointImpl to receive 
     * outbound calls, after doing MakeCall or MakeReservedCall.
     * 
     * @param provider valid ProviderImpl.
     * @param dn valid dn, typically a wildcard "888*".
     * @param rmt valid RemoteMediaTerminal.
     * @param callId valid callId
     */
    public LocalTerminationPointImpl(final ProviderImpl provider, 
                                     final String dn,
                                     final RemoteMediaTerminal rmt,
                                     final String callId) {
        super(provider, dn);
        // The terminal is checked and registered before callId is checked. A null callId therefore
        // throws after the terminal already points back at this object.
        if (rmt == null) { throw new NullPointerException("illegal null rmt"); }
        this.remoteMediaTerminal = rmt;
        this.remoteMediaTerminal.setLocalTerminationPointImpl(this);
        if (callId == null) { throw new NullPointerException("illegal null callId"); }
        this.callId = callId;
        // Must be set before init, which reads it to pick the provider's transport type for the
        // Contact header.
        this.inbound = false;
        // init runs last because it needs dn and inbound already set. Outbound legs never set
        // dialedNumber here, so a wildcard DN builds its address from the empty initial value.
        init();
    }

    /**
     * Creates a new instance of LocalTerminationPointImpl to receive 
     * outbound calls, after doing MakeCall or MakeReservedCall.
     *
     * @param attributes key-value pair of attributes
     */
    public LocalTerminationPointImpl(final ProviderImpl provider,
                                     final String dn,
                                     final RemoteMediaTerminal rmt,
                                     final String callId,
                                     Map<String, String> attributes) {

        // The map is stored only after init has run, so nothing inside init or the IdleState
        // activation can see these attributes.
        this(provider, dn, rmt, callId);
        setAttributes(attributes);
    }

    /**
     * Creates a new instance of LocalTerminationPointImpl to receive
     * inbound calls.
     */
    public LocalTerminationPointImpl(final ProviderImpl provider, 
                                     final String dn, 
                                     final InboundCallInfo ici,
                                     final RemoteMediaTerminal rmt) {
        super(provider, dn);
        if (ici == null) { throw new NullPointerException("illegal null ici"); }
        this.dialog = ici.getDialog();
        this.invitation = ici.getInvitation();
        this.callId = ici.getCallId();
        // Has to come after invitation is assigned, because setControlTransportType dereferences
        // this.invitation without a null check.
        setControlTransportType();
        if (rmt == null) { throw new NullPointerException("illegal null rmt"); }
        this.remoteMediaTerminal = rmt;
        this.remoteMediaTerminal.setLocalTerminationPointImpl(this);
        this.inbound = true;
        // Set before init because a wildcard DN such as "888*" builds its address from the dialed
        // number.
        setDialedNumber(ici.getDestinationDN());
        // Called before setSessionId so the debug lines it writes already carry the call-id
        // prefix.
        setUniqueId(ici.getCallUniqueId());
        // Set Session-Id value
        setSessionId(ici);
        init();
    }

    /**
     * Records the creation time that calcCallDuration later subtracts. It also derives the SIP
     * address and Contact header and finally puts the leg into IdleState.
     */
    private void init() {
        m_create_time = System.currentTimeMillis();

        int port = configuration.getLocalPort();

        if (invitation != null && invitation.getInvite() != null) {
            invitation.getInvite().getConnectionTransport();
        }

        // Worked cases with host h and port 5060: DN "*" gives "sip:h:5060". DN "888*" dialled as
        // "8881234" gives "sip:8881234@h:5060". DN "1000" gives "sip:1000@h:5060".
        if ("*".equals(getDN())) {
            this.address = SIP_COLON
                         + this.configuration.getLocalHost()
                         + ':' + port;
        } else if (getDN().endsWith("*")) {
            this.address = SIP_COLON
                         + getDialedNumber() + '@'
                         + this.configuration.getLocalHost()
                         + ':' + port;
        } else {
            this.address = SIP_COLON
                         + getDN() + '@'
                         + this.configuration.getLocalHost()
                         + ':' + port;
        }

        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug1(this.toString() + "init: port =" + port + " address = " + this.address);
        }

        // Outbound legs use the provider's transport type. Inbound legs use the type taken from
        // the received INVITE by setControlTransportType.
        try {
            if (!inbound) {
                this.contact = SipUtil.createContactHeader(this.getAddress(), this.provider.getControlTransportType());
            } else {
                this.contact = SipUtil.createContactHeader(this.getAddress(), this.getControlTransportType());
            }
        } catch(final RuntimeException re) {
            Log.log("INVALID_SIP_ADDRESS", new Object[] { this.address, re });
            throw new IllegalArgumentException("Invalid address " + this.address);
        } catch (final Exception e) {
            Log.log("INVALID_SIP_ADDRESS", new Object[] { this.address, e });
            throw new IllegalArgumentException("Invalid address " + this.address);
        }
        // The state is assigned before activate is called, so the new state already sees itself as
        // this object's state when it activates.
        this.state = new IdleState(this);
        this.state.activate();
    }
    
    /**
     * Populates local session-id, remote session-id
     * Constructs session-ID value 
     */
    private void setSessionId(InboundCallInfo ici){
    	
    	this.localSessionId = ici.getLocalSessionId();
    	this.remoteSessionId = ici.getRemoteSessionId();
    	
    	// When the remote id matches the constant compared here, the method returns early.
    	// sessionIdHdrValue then keeps its initial value, and no value is built for this call.
    	if ((this.remoteSessionId != null) && (this.remoteSessionId.equals("00000000000000000000000000000000"))) {
    		Log.debug(getUniqueId() + "Session-ID will not be used for this call as remote is NULL");
    		//Dont add the header , just return
    		return;
    	}
    	// For example, local "abc" and remote "def" give "abc;remote=def".
    	this.sessionIdHdrValue = (this.localSessionId + ";" + "remote=" + this.remoteSessionId);
    	Log.debug(getUniqueId() + "Session-ID is :"+sessionIdHdrValue);
    	return;
    }
    
    public String getSessionId(){
    	return this.sessionIdHdrValue;
    }

    private DsSipTransportType getControlTransportType() {
        return controlTransportType;
    }

    /**
     * Reads the binding transport code of the received INVITE. Only a code equal to 2 switches to
     * TCP, and any other code, or a missing INVITE, keeps the UDP default.
     */
    private void setControlTransportType() {
        DsSipInviteMessage msg = this.invitation.getInvite();
        if (msg != null) {
            int transportType = msg.getBindingInfo().getTransport();
            if (transportType == 2) {
                controlTransportType = DsSipTransportType.T_TCP;
            }
        }
    }

    /**
     * Used as the log prefix in this class. It embeds the state object's own toString, so the
     * prefix changes as the state changes.
     */
    public String toString() {
        return this.provider.getName() + "-ltp" + this.id + '-' + this.dn + ", " + this.state + ": ";
    }

    public String getShortInfo() {
        return "ltp" + this.id;
    }

    /**
     * Rejects null so that every delegating method keeps a state object to call after init.
     */
    void setState(final AbstractState state) {
        if (state == null) { throw new NullPointerException("illegal null state"); }
        this.state = state;
    }

    public RemoteMediaTerminal getRemoteMediaTerminal() {
        return this.remoteMediaTerminal;
    }

    /**
     * Unlike the constructors, this does not call setLocalTerminationPointImpl on the new
     * terminal. It only replaces the reference, logging the swap when debug logging is on.
     */
    public void setRemoteMediaTerminal(final RemoteMediaTerminal rmt) {
        if (rmt == null) { throw new NullPointerException("illegal null rmt"); }
        if (this.remoteMediaTerminal != null && Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() + " replace " + this.remoteMediaTerminal + " to " + rmt);
        }
        this.remoteMediaTerminal = rmt;
    }

    /**
     * Returns the state of the current instance of LocalTerminationPointImpl.
     *  
     * @see com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl.State
     */
    public int getState() {
        // Throws NullPointerException if called before init has installed a state.
        return this.state.getStateId();
    }

    public String getDialedNumber() {
        return this.dialedNumber;
    }

    public void setDialedNumber(final String pDialedNumber) {
        this.dialedNumber = pDialedNumber;
    }

    // ////////////////////////////////////////////////////
    // ca MediaControl API Imp methods
    // ////////////////////////////////////////////////////

    public void accept() throws IllegalStateException {
        // This method and the API methods after it pass straight to the current state. That state
        // decides whether the action is legal now and may throw IllegalStateException.
        this.state.accept();
    }

    public void reject(int reason, int code) throws IllegalStateException {
        this.state.reject(reason, code);
    }

    public void redirect(String address) throws IllegalStateException {
        this.state.redirect(address);
    }

    public void answer() throws IllegalStateException {
        this.state.answer();
    }

    /**
     * Hold maps to the state's stopMedia, and unhold below maps to startMedia.
     */
    public void hold() throws IllegalStateException { 
        this.state.stopMedia();
    }

    public void unhold() throws IllegalStateException {
        this.state.startMedia();
    }

    public void disconnect(int cause, int code, Map<String, String> applicationData) throws IllegalStateException {
        this.state.disconnect(cause, code, applicationData);
    }

    public void transfer(String address, int type, boolean permitCallForwarding, Map<String, String> attributes)
        throws IllegalStateException {
        this.state.transfer(address, type, permitCallForwarding, attributes);
    }
    
    /**
     * Unlike the other API methods, this one is synchronized, so it runs one at a time with the
     * SIP listener callbacks.
     */
    synchronized public void cancelTransfer() throws IllegalStateException {
        this.state.cancelTransfer();
    }

    public void connect(String address) throws IllegalStateException {
        this.state.connect(address);
    }

    public void connect(String address, String sdp, int destPort) throws IllegalStateException {
        this.state.connect(address, sdp, destPort);
    }
    
    public void connect(String address, String sdp, int destPort, String sessionxmlBody) throws IllegalStateException {
        this.state.connect(address, sdp, destPort, sessionxmlBody);
    }

    public void sendDTMF(String dtmf) throws IllegalStateException {
        this.state.sendDTMF(dtmf);
    }

    public void setTransferResult(boolean success, Object result) throws IllegalStateException {
    	this.state.setTransferResult(success, result);
    }

    /**
     * Always true for this controller.
     */
    public boolean isLocal() {
        return true;
    }
    
    // ////////////////////////////////////////////////////
    // end Media Control API Imp methods
    // ////////////////////////////////////////////////////

    /**
     * Sets Dialog-object.
     */
    void setDialog(final DsSipInviteDialog dialog) {
        // The same object, including null over null, is a no-op. A non-null dialog may be set over
        // null or cleared to null, but setting dialog B over dialog A throws.
        if (this.dialog == dialog) { return; }
        if (dialog != null && this.dialog != null) {
            throw new IllegalArgumentException(this.toString() + " - " + dialog + " is not null");
        }
        this.dialog = dialog;
    }

    /** @returns an unconfirmed DsSipInviteDialog, or null if the dialog is
     *           not yet active.
     */
    public DsSipInviteDialog getDialog() {
        return this.dialog;
    }

    void setInvitation(DsSipInvitation invitation) {
        // A second call throws even when it passes the same invitation object.
        if (invitation == null) { throw new NullPointerException("illegal null invitation"); }
        if (this.invitation != null) {
            throw new IllegalStateException(this.toString()
                                          + " invitation already exists: "
                                          + invitation.toString());
        }
        this.invitation = invitation;
    }

    DsSipInvitation getInvitation() {
        return this.invitation;
    }

    DsSipContactHeader getContactHeader() {
        return this.contact;
    }

    MediaFilter getMediaFilter() {
        return mediaFilter;
    }

    void createMediaFilter() {
        // Each call makes a new filter and drops any earlier one.
        this.mediaFilter = new MediaFilter(this);
    }

    /**
     * Sets the payload type of the DTMF RTP event: telephone-event.
     * The payload number can be obtained from the remote offer, after receiving an INVITE.
     */
    void setDTMFPayloadType(int type) {
        // Throws NullPointerException if no ConnectionImpl is attached yet, since the type is
        // stored on that connection's media terminal.
        getConnectionImpl().getMediaTerminal().setDTMFPayloadType(type);
    }

    /**
     * Sends the CallConnectionEvent objects with the connection info 
     * to the client side.
     */
    public void dispatchEvent(final CallConnectionEvent event) {
        if (event == null) { throw new NullPointerException("illegal null event"); }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(getUniqueId() + "LTP:dispatchEvent: Sending evt=" + event.getId() + " on connection.");
        }

        // The cast assumes every connection in these events is a ConnectionImpl, and a different
        // type raises ClassCastException.
        ConnectionImpl connection = (ConnectionImpl) event.getConnection();
        switch (event.getId()) {
        case CallEvent.EventId.CALL_CONNECTION_DISCONNECTED:
        case CallEvent.EventId.CALL_CONNECTION_FAILED:
            // For CME mode only fixed codec will be sent
            // So ignore these events
            // except for initial event such as incoming call
            if (configuration.getMode() == Configuration.Mode.CME) {
                if (!this.deliverNonLocalEvent) {
                    if (Log.isEnabled(Log.DEBUG1)) {
                        Log.debug1(this.toString() + " ignore " + event + " because Mode==CME");
                    }
                    return;
                }
                this.deliverNonLocalEvent = false;
            }
            connection.dispatchEvent(event);
            break;
        default:
            connection.dispatchEvent(event);
        }
    }

    /**
     * Sends the CallAnsweredEvent objects with the call info 
     * to the client side.
     */
    public void dispatchEvent(final CallAnsweredEvent event) {
        if (event == null) { throw new NullPointerException("illegal null event"); }
        CallImpl call = (CallImpl)event.getCall();
        // The answered event goes to the call, not to a connection, unlike the connection events
        // above.
        call.processCallAnsweredEvent(event);
    }

    // //////////////////////////////////////////////////////
    // Invitation Listener Interface implementation
    // //////////////////////////////////////////////////////

    public synchronized void processAck(final DsSipInviteDialog dialog) {
        // The ACK reaches the state first, so a queued re-INVITE is handled by whatever state the
        // ACK leaves in place. Only the oldest queued entry is replayed per ACK.
        this.state.processAck(dialog);
        if(!reinviteQueue.isEmpty()) {
        	DsSipReinvitation reinvitation = reinviteQueue.remove(0);
        	this.state.processReinvited(reinvitation);
        }
    }

    public synchronized void processTerminated(final DsSipInviteDialog dialog) {
        this.state.processTerminated(dialog);
    }

    public synchronized void processCanceled(final DsSipCancelMessage cancel) {
        this.state.processCanceled(cancel);
    }

    /**
     * Re-INVITEs arriving while alerted are queued and handled
     * after the next ACK (see processAck).
     */
    public synchronized void processReinvited(final DsSipReinvitation reinvitation) {
    	// Only ALERTED delays re-INVITEs. In every other state they go to the state at once.
    	if(this.state.getStateId() == State.ALERTED) {
    		reinviteQueue.add(reinvitation);
    	} else {
    		this.state.processReinvited(reinvitation);
    	}
    }
    
    public synchronized void processReinvitationCancelled(final DsSipReinvitation reinvite, 
            final DsSipCancelMessage cancel) {
        this.state.processReinvitationCancelled(reinvite, cancel);
    }

    public synchronized void processReinvitationAck(final DsSipReinvitation reinvitation) {
        this.state.processReinvitationAck(reinvitation);
    }

    public synchronized void processReinvitationAccepted(final DsSipReinvitation reinvite) {
        this.state.processReinvitationAccepted(reinvite);
    }

    public synchronized void processReinvitationRejected(final DsSipReinvitation reinvite) {
        this.state.processReinvitationRejected(reinvite);
    }

    public synchronized int processNotify(final DsSipNotifyMessage notifyRequest, final DsSipSubscriber subscriber) {
        // Returns the state's own int result to the caller of the subscriber callback.
        return this.state.processNotify(notifyRequest, subscriber);
    }

    /**
     * Informs user agents along the way that the request is proceeding
     * Use this for 18*
     */
    public synchronized void processProvisionalResponse(final DsSipResponse response, final DsSipInviteDialog dialog) {
        this.state.processProvisionalResponse(response, dialog);
    }

    public synchronized void processAccepted(final DsSipInviteDialog dialog) {
        this.state.processAccepted(dialog);
    }

    // Invitation Call backs, for errors during initial invite processing
    public synchronized void processRejected(final DsSipResponse response) {
        this.state.processRejected(response);
    }

    /**
     * No Final Response has been received yet and the timer
     * has expired.
     */
    public synchronized void processTimeOut() {
        this.state.processTimeOut();
    }

    public synchronized void processTransportError() {
        this.state.processTransportError();
    }

    // /////////////////////////////////////////////////
    // Replaces Interface implementation
    // /////////////////////////////////////////////////

    /**
     * Signals the LTP to the one replacing this one by Replaces 
     * header.
     */
    public void setReplacing(boolean doNotSendRinging) {
        // Marks this leg as the one that replaces another through a Replaces header, and records
        // whether ringing should be suppressed.
        replacing = true;
        this.doNotSendRinging = doNotSendRinging;
    }

    public void setRingingEnabled(boolean ringingEnabled) {
        // Can only switch ringing off. Passing true leaves an earlier suppression in place.
        if (! ringingEnabled) {
            doNotSendRinging = true;
        }
    }

    boolean isReplacing() {
        return replacing;
    }

    boolean doNotSendRinging() {
        return doNotSendRinging;
    }

    final String getCallId() {
        return callId;
    }

    // /////////////////////////////////////////////////
    // End Replaces Interface implementation
    // /////////////////////////////////////////////////
    
    // /////////////////////////////////////////////////
    // Referral Response support
    // /////////////////////////////////////////////////
    
    public synchronized void processReferAccepted(final DsSipOutgoingReferRequest orr) {
        this.state.processReferAccepted(orr);
    }
    
    public synchronized void processReferProceeding(final DsSipOutgoingReferRequest orr) {
        this.state.processReferProceeding(orr);
    }
    
    public synchronized void processReferRejected(final DsSipOutgoingReferRequest orr) {
        this.state.processReferRejected(orr);
    }
    
    /**
     * Get the Connection object in CONNECTED state for 
     * this remoteMediaTerminal
     */
    ConnectionImpl getRemoteConnection() {
        // Walks the call's connections and returns the first one whose media terminal is this same
        // remote terminal object. It throws on a null array and logs then returns null when no
        // connection matches.
        ConnectionImpl connection = getConnectionImpl();
        CallImpl call = connection.getCallImpl();
        ConnectionImpl[] cons = call.getConnectionsImpl();
        if (cons == null) { throw new NullPointerException("illegal null connections"); }
        for (int i = 0; i < cons.length; i++) {
            if (cons[i].getMediaTerminal() == this.remoteMediaTerminal) {
                return cons[i];
            }
        }
        Log.log("===== " + this.toString() + " Remote connection for " + this.remoteMediaTerminal
                + " Not Found, " + Log.LINE_SEPARATOR + call);
        return null;
    }

    /**
     * Arms the one-shot pass that dispatchEvent uses in CME mode.
     */
    public void setDeliverNonLocalEvent(boolean b) {
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() + " set deliverNonLocalEvent=" + b);
        }
        this.deliverNonLocalEvent = b;
    }

    public int getDisconnectingParty() {
        return this.m_disconnecting_party;
    }

    public void setDisconnectingParty(int type) {
        this.m_disconnecting_party = type;
    }

    // ////////////////////////////////////////////////////////
    // Call duration statistics
    // ////////////////////////////////////////////////////////

    /** Printable information on who hung the call up. */
    private String printDisconnectType(int hangup) {
        switch (hangup) {
        case LOCAL_DISCONNECT:
            return "LOCAL";
        case REMOTE_DISCONNECT:
            return "REMOTE";
        default:
            return "UNKNOWN";
        }
    }

    private void calcCallDuration() {
        // Measured from the creation time stamped in init, not from when the call was answered.
        m_call_duration = System.currentTimeMillis() - m_create_time;
    }

    public String getCallDuration() {
        // The duration is computed on the first call and cached. Later calls report the same
        // value, except that a zero result, meaning the same millisecond as creation, is
        // recomputed.
        if (m_call_duration == 0L) {
            calcCallDuration();
        }
        String reportedDn = this.dn;

        // Legs whose remote terminal DN is "asr" or "tts" report that name instead of the local
        // DN.
        if(this.remoteMediaTerminal.getDN().equals(ASR)){
        	reportedDn = ASR;
        }else if(this.remoteMediaTerminal.getDN().equals(TTS)){
        	reportedDn = TTS;
        }
        // For example, 2345 ms prints "2s 345ms" and 800 ms prints "0s 800ms". Exactly 1000 ms
        // fails the strict test and prints "0s 1000ms".
        if (m_call_duration > 1000) {
            long sec = m_call_duration / 1000;
            long millisec = m_call_duration % 1000;
            return "DN=" + reportedDn + ", CALL_DURATION:" + sec + "s " + millisec + "ms ;DISCONNECT:"
                    + printDisconnectType(m_disconnecting_party);
        } else {
            return "DN=" + reportedDn + ", CALL_DURATION:" + "0s " + m_call_duration + "ms ;DISCONNECT:"
                    + printDisconnectType(m_disconnecting_party);
        }
    }

    /** Set a string unique to this call. */
    public void setUniqueId(final String id) {
        // For example, id "42" stores "42" as the raw id and "[CALLID=42] " as the prefix that
        // getUniqueId returns.
        this.uniqueId = id;
        callIdentifierString = "[CALLID=" + id + "] ";
    }

    /** Return a string unique to this call. User should prepend some descriptive
     *  information before concatenating a message with this identifier.
     */
    public String getUniqueId() {
        return callIdentifierString;
    }

    /**
     * Returns the raw id, whereas getUniqueId returns the bracketed log prefix.
     */
    public String getCallUniqueId(){
    	return uniqueId; 
    }

    public void sendInfo(String eventType)  throws IllegalStateException{
        // Passes to the state, which may throw IllegalStateException when INFO cannot be sent in
        // the current state.
        this.state.sendInfo(eventType);
    }
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public synchronized void processInfo(final DsSipServerTransaction transaction) {
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(getUniqueId() + "LocalTerminationPointImpl.processInfo");
        }
        // Incoming INFO requests arrive here as server transactions and are handled by the current
        // state.
        this.state.processInfo(transaction);
    }

    public synchronized void processInfoResponse(final DsSipResponse response) {
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(getUniqueId() + "LocalTerminationPointImpl.processInfoResponse");
        }
        this.state.processInfoResponse(response);
    }

    /**
     * Sends back the DTMF digit received in a NOTIFY
     * message to the DTMFObjectListener.
     */
    public void processDTMF(char c, Object source) {
        // Not synchronized and does not involve the state object. The digit goes out as a
        // one-character DTMFReceivedEvent through the connection's media terminal's
        // notifyAll(event).
        ConnectionImpl connection = getConnectionImpl();
        AbstractMediaTerminal amt = connection.getAbstractMediaTerminal();
        DTMFReceivedEvent event = new DTMFReceivedEvent(amt, Character.toString(c), source);
        amt.notifyAll(event);
    }

}
