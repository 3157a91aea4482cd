/*
 * Drives the outgoing side of a call for a local termination point. activate builds a SIP INVITE,
 * starts it through DsSipInvitationManager, and the process* methods then handle what comes back.
 * A 180 response raises a ringing event on the remote connection. An accepted invitation updates
 * the remote media terminal, copies its media values into the call, sends the ACK and hands the
 * ltp to ConnectedState. Rejection, timeout, transport error, cancel and send errors all end in
 * connectionFailed. sendMediaInAck is shared by createInvite, processAccepted and startMedia: it
 * is set when the SDP offer has to travel in the ACK rather than the INVITE.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionOriginatedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.impl.ds.CallImpl;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.util.HeaderUtils;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMediaDescription;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsgException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitationManager;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeContentManager;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeEntity;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAckMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNameAddress;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.io.IOException;
import java.util.Map;

class ContactingState extends AbstractState {
    /**
     * Target of the call, trimmed and never empty. It feeds the To header (through verifyAddress)
     * and the lookup of the remote connection.
     */
    private final String address;

    /**
     * The ltp's own connection, used as the source of the originated event and the first active
     * event.
     */
    private final ConnectionImpl loCon;

    /**
     * Remote connection found at construction. Ringing, failed and disconnected events of this
     * state are raised on it; getRemoteConnection may pick another connection once it is
     * DISCONNECTED.
     */
    private final ConnectionImpl reCon1;

    /**
     * Set when createInvite finds no local media or when startMedia runs. processAccepted then
     * puts an SDP offer into the ACK. It is volatile, so a write is visible to other threads.
     */
    private volatile boolean sendMediaInAck = false;

    /**
     * Assigned in activate. disconnect declares its own local of the same name and reads the copy
     * stored on the ltp.
     */
    private DsSipInvitation invitation = null;

    /**
     * SDP text supplied by the caller. When non-null, its bytes replace the generated SDP body of
     * the INVITE.
     */
    private String sdp = null;

    /**
     * Optional second body. When non-null, the INVITE becomes multipart/mixed, carrying the SDP
     * and this text.
     */
    private String sessionxmlBody = null;

    /**
     * A positive value becomes the request-URI port; zero or a negative value selects the
     * configured proxy port. The first constructor never sets it, so it stays 0 there.
     */
    private int destPort;

    // attribute key of the aai parameter
    private static final String ATTR_AAI = "aai";

    private static final String SDP_CONTENT_TYPE = "application/sdp";

    private static final DsByteString DS_SDP_CONTENT_TYPE = new DsByteString(SDP_CONTENT_TYPE);

    private static final String MULTIPART_MIXED_CONTENT_TYPE = "multipart/mixed";

    /**
     * Appended to the multipart/mixed content type. It must name the same boundary that is passed
     * to DsMimeMultipartMixed in createInvite, or receivers cannot split the parts.
     */
    private static final String MULTIPART_BOUNDARY = ";boundary=uniqueboundary";

    private static final String NUANCE_SESSION_CONFIG_CONTENT_TYPE = "application/p-nuance-session-config";

    /**
     * Always throws, so a state can only be built with an ltp and an address.
     */
    private ContactingState() {
        super();
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Requires a non-null address that is non-empty after trimming (for example " sip:a@b "
     * becomes "sip:a@b"). The remote connection must be found by the exact address, and hasMedia
     * must accept the local media; any failure throws before the state is usable.
     */
    ContactingState(LocalTerminationPointImpl ltp, String address) {
        super(ltp, LocalTerminationPointImpl.State.CONTACTING);
        if (null == address) {
            throw new NullPointerException("illegal null address");
        }
        this.address = address.trim();
        if (this.address.length() == 0) {
            throw new IllegalArgumentException("illegal empty address");
        }

        loCon = ltp.getConnectionImpl();
        reCon1 = ltp.getConnection(address);
        if (null == reCon1) {
            throw new NullPointerException("illegal null reCon");
        }

        if (!hasMedia("connect(" + address + ')')) {
            throw new IllegalStateException("illegal Media Parameters: " + loCon.getAbstractMediaTerminal());
        }
    }

    /**
     * Same checks as the two-argument constructor, but also takes a caller SDP and a destination
     * port. The remote connection may also be matched by the user part of the address.
     */
    ContactingState(LocalTerminationPointImpl ltp, String address, String sdp, int destPort) {
        super(ltp, LocalTerminationPointImpl.State.CONTACTING);
        if (null == address) {
            throw new NullPointerException("illegal null address");
        }

        if (null == sdp) {
            throw new NullPointerException("illegal null sdp");
        }

        this.sdp = sdp;
        this.destPort = destPort;

        this.address = address.trim();
        if (this.address.length() == 0) {
            throw new IllegalArgumentException("illegal empty address");
        }
        loCon = ltp.getConnectionImpl();
        // getRemoteConnFormAddress reads this.address, so it has to run after the assignment
        // above.
        reCon1 = getRemoteConnFormAddress();
        if (null == reCon1) {
            throw new NullPointerException("illegal null reCon");
        }

        if (!hasMedia("connect(" + address + ')')) {
            throw new IllegalStateException("illegal Media Parameters: " + loCon.getAbstractMediaTerminal());
        }
    }

    /**
     * Creates the state with an SDP body and an additional session configuration body.
     */
    ContactingState(LocalTerminationPointImpl ltp, String address, String sdp, String sessionxmlBody, int destPort) {
        super(ltp, LocalTerminationPointImpl.State.CONTACTING);
        if (null == address) {
            throw new NullPointerException("illegal null address");
        }

        if (null == sdp) {
            throw new NullPointerException("illegal null sdp");
        }

        this.sdp = sdp;
        this.destPort = destPort;
        // A null sessionxmlBody is allowed; createInvite then sends the plain SDP body, as with
        // the four-argument constructor.
        this.sessionxmlBody = sessionxmlBody;

        this.address = address.trim();
        if (this.address.length() == 0) {
            throw new IllegalArgumentException("illegal empty address");
        }
        loCon = ltp.getConnectionImpl();
        reCon1 = getRemoteConnFormAddress();
        if (null == reCon1) {
            throw new NullPointerException("illegal null reCon");
        }

        if (!hasMedia("connect(" + address + ')')) {
            throw new IllegalStateException("illegal Media Parameters: " + loCon.getAbstractMediaTerminal());
        }
    }

    /**
     * Only an IDLE ltp can enter this state. The check and setState share the ltp lock, so two
     * states cannot both claim it. After that comes DTMF and media setup, the originated event,
     * and the INVITE sent through a new invitation. Success raises an ORIGINATED active event on
     * the local connection; any exception from building or starting the INVITE ends in
     * connectionFailed with IMPLEMENTATION_ERROR.
     */
    void activate() throws IllegalStateException {
        synchronized (ltp) {
            if (ltp.getState() != LocalTerminationPointImpl.State.IDLE) {
                throw new IllegalStateException(toString() + " can not set state for " + ltp.toString());
            }
            ltp.setState(this);
        }
        // MRCP calls skip the DTMF payload setup. A configured value of -1 leaves the ltp's
        // payload type as it is.
        if (Call.Type.MRCP != getConnection().getCallImpl().getType()) {
            int dtmfPayloadType = ltp.getConfiguration().getDtmfAvtPayloadType();
            if (dtmfPayloadType != -1) {
                ltp.setDTMFPayloadType(dtmfPayloadType);
            }
        }

        Configuration conf = ltp.getConfiguration();
        if (conf.getMediaFilter()) {
            ltp.createMediaFilter();
        }
        createChallenge(conf);

        InvitationCallback ic = new InvitationCallback(ltp);
        InvitationDialogCallback idc = new InvitationDialogCallback(ltp);
        ReInvitationCallback rc = new ReInvitationCallback(ltp);
        // Dispatched before the INVITE is built, so listeners see the originated event even when
        // createInvite throws.
        CallConnectionOriginatedEvent ccoe = new CallConnectionOriginatedEvent(loCon, address);
        ltp.dispatchEvent(ccoe);

        DsSipInviteMessage invite = null;
        Exception ex = null;
        try {
            invite = createInvite();

            // Null when the ltp has no attribute map or no "aai" entry. addAaiParameter returns
            // the message that is used from here on.
            String aaiParameter = (null != ltp.getAttributes()) ? ltp.getAttributes().get(ATTR_AAI) : null;
            Log.debug("ContactingSate:Activate(),aai parameter value is : " + aaiParameter);
            invite = HeaderUtils.addAaiParameter(invite, aaiParameter);
            invitation = DsSipInvitationManager.createInvitation(invite, ic, idc, rc);
            // Stored on the ltp before start, so disconnect, which reads ltp.getInvitation(), can
            // hang it up.
            ltp.setInvitation(invitation);
            invitation.start();
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + ltp.toString() + "[OUTBOUND] Sent INVITE : remote host = " + address);
            }
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            ex = e;
        }

        if (null == ex) {
            CallConnectionActiveEvent ccae = new CallConnectionActiveEvent(loCon, CallConnectionActiveEvent.Cause.ORIGINATED, null, invite);
            ltp.dispatchEvent(ccae);
            // Sets the call's ignore flag. setConnected clears it just before dispatching the
            // ANSWERED active event on the remote connection.
            loCon.getCallImpl().setIgnoreConnectionActiveEvent(true);
        } else {
            connectionFailed("send invite error", CallConnectionFailedEvent.Cause.IMPLEMENTATION_ERROR, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, ex);
        }
    }

    /**
     * Create challenge for invite only
     */
    private void createChallenge(Configuration conf) {
        // Only in CME mode, and only when both user and password are configured. The instance is
        // not kept here; its constructor receives the ltp.
        if (ltp.getConfiguration().getMode() == Configuration.Mode.CME) {
            if ((conf.getUser() != null) && (conf.getPassword() != null)) {
                new DsAnswerChallengeImpl(ltp, conf.getUser(), conf.getPassword());
            }
        }
    }

    /**
     * Tries the full address first, then the user part between "sip:" and the first '@'. For
     * example, "<sip:1000@host>" gives start 1+4=5 and '@' at 9, so the lookup uses "1000".
     * Returns null when "sip:" is absent, when '@' is missing or at index 0, or when neither
     * lookup matches.
     */
    private ConnectionImpl getRemoteConnFormAddress() {
        ConnectionImpl recon = ltp.getConnection(address);
        if (null == recon) {
            String username = null;
            int indexStart = address.indexOf("sip:");
            int indexend;
            if (indexStart < 0) {
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.debug("Could not find  sip: in address");
                }
            } else {
                indexStart = indexStart + 4;
                indexend = address.indexOf('@');
                if (indexend > 0) {
                    username = address.substring(indexStart, indexend);
                    recon = ltp.getConnection(username);
                } else {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug("Could not find  @ in address");
                    }
                }
            }
        }
        return recon;
    }

    /**
     * Builds the From, To, Call-ID, Contact, body, request-URI port and transport, then extra
     * headers. The SDP may be rewritten last. The message is returned, not sent.
     */
    private DsSipInviteMessage createInvite() throws DsException {
        Configuration conf = ltp.getConfiguration();
        // from
        String fromStr;
        // A DN of "*" gives a From with the host only ("<sip:host>"). Otherwise DN 1000 on host h
        // gives "<sip:1000@h>".
        if ("*".equals(ltp.getDN())) {
            fromStr = "<sip:" + conf.getLocalHost() + '>';
        } else {
            fromStr = "<sip:" + ltp.getDN() + '@' + conf.getLocalHost() + '>';
        }
        DsSipNameAddress fromNameAddress = new DsSipNameAddress(new DsByteString(fromStr));
        DsSipFromHeader fromHeader = new DsSipFromHeader(fromNameAddress);

        // to
        String toStr = ltp.getProvider().verifyAddress(address);
        DsSipToHeader toHeader = new DsSipToHeader(new DsByteString(toStr));

        // call id
        if (null == ltp.getCallId()) {
            // The Call-ID is required; the check comes before any message is built.
            throw new NullPointerException("illegal null call.Id");
        }

        // contact
        DsSipContactHeader contactHeader = ltp.getContactHeader();

        byte[] sdpBody = null;
        DsByteString dsContentType = null;
        DsSipInviteMessage invite = null;
        // With no local media the INVITE has a null body and content type, and the offer is
        // deferred to the ACK. Otherwise the caller SDP is used if present, else an SDP body
        // generated as a REQUEST.
        if (!hasMedia("createInvite()")) {
            sendMediaInAck = true;
        } else {
            if (null != sdp) {
                // getBytes uses the platform default charset.
                sdpBody = sdp.getBytes();
                dsContentType = DS_SDP_CONTENT_TYPE;
            } else {
                SDPBodyImpl tmp = getSDPBody(false, SDPBodyImpl.MessageType.REQUEST);
                sdpBody = tmp.getBytes();
                dsContentType = tmp.getDsContentType();
            }
        }

        // multipart body with the SDP and the session configuration
        if (null != sessionxmlBody) {

            DsMimeEntity entity = new DsMimeEntity();
            entity.setBody(new DsByteString(sdp), DsMimeContentManager.MIME_MT_APPLICATION_SDP);

            if (Log.isEnabled(Log.DEBUG1)) {
                // This assignment happens only when DEBUG1 logging is on, and the multipart branch
                // does not read dsContentType.
                dsContentType = DsMimeContentManager.MIME_MT_MULTIPART_MIXED;
                Log.debug("MrcpV2ClientImpl.createSession(contentType) : Nuance Port in JASMIN INVITE dsContentType = "
                        + dsContentType);
                Log.debug("MrcpV2ClientImpl.createSession(contentType) : Nuance Port in JASMIN INVITE sdpBody = " + sdp);
                Log.debug("MrcpV2ClientImpl.createSession(contentType) : Nuance Port in JASMIN INVITE sessionxmlBody = "
                        + sessionxmlBody);
            }

            DsMimeMultipartMixed multipartBody = new DsMimeMultipartMixed(2, new DsByteString("uniqueboundary"), null, null);
            multipartBody.addPart(entity);

            DsMimeEntity sessionEntity = new DsMimeEntity();
            sessionEntity.setBody(new DsByteString(sessionxmlBody), new DsByteString("application/p-nuance-session-config"));

            multipartBody.addPart(sessionEntity);

            Log.debug("MrcpV2ClientImpl.createSession(contentType) : Nuance Port in JASMIN INVITE multipartBody = "
                    + multipartBody.toString());

            invite = new DsSipInviteMessage(fromHeader, toHeader, contactHeader, new DsByteString(ltp.getCallId()), 100L,
                    new DsByteString(MULTIPART_MIXED_CONTENT_TYPE + MULTIPART_BOUNDARY), multipartBody.toString().getBytes());

        } else {

            invite = new DsSipInviteMessage(fromHeader, toHeader, contactHeader, new DsByteString(ltp.getCallId()), 100L,
                    dsContentType, sdpBody);
        }

        // remote URI
        DsSipURL inviteUrl = (DsSipURL) invite.getURI();

        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug("MrcpV2ClientImpl.createSession() : Nuance Port in JASMIN INVITE = " + destPort);
        }
        // For example, destPort 4900 puts port 4900 in the request URI; destPort 0 puts the
        // configured proxy port there.
        if (destPort > 0) {
            inviteUrl.setPort(destPort);
        } else {
            inviteUrl.setPort(conf.getProxyPort());
        }
        // The URI transport parameter follows the provider's control transport.
        inviteUrl.setTransportParam(ltp.getProvider().getControlTransportType().getAsInt());

        // Media Type Jasmin Headers
        addMediaJasminHeaders(invite);

        testViaHeader(invite);

        addOtherHeaders(invite);

        // Runs after all header changes because it may replace the body and rewrite Content-Type.
        // It receives the SDP bytes alone, even when the body is multipart.
        modifySDP(sdpBody, invite);

        // log
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " try to send" + Log.LINE_SEPARATOR + invite);
        }
        return invite;
    }

    /*
     * Adds Other Headers to the Invite message
     */
    private void addOtherHeaders(DsSipInviteMessage invite) {
        // A null header list leaves the INVITE unchanged.
        DsSipHeaderList headers = ltp.getSipheaderList();
        if (null == headers) {
            return;
        }
        log("Create Invite addOtherHeaders" + headers.toString());
        HeaderUtils.addOtherHeaders(invite, headers);

    }

    /**
     * Does nothing when the ltp holds no inbound MIME body or the INVITE carries no SDP. Otherwise
     * it parses the outgoing SDP, lets HeaderUtils.changeSDP combine it with the inbound body, and
     * keeps the original body when that returns null. A non-null result replaces the body and has
     * its content type adjusted.
     */
    private void modifySDP(byte[] sdpBody, DsSipInviteMessage invite) throws DsSdpMsgException, DsException {
        // SDP
        DsMimeBody inBoundMimeBody = ltp.getSipMimebody();
        if (null == inBoundMimeBody) {
            return;
        }
        
        if (null == sdpBody) {
            return;
        }
        
        DsSdpMsg currentMimeBody = new DsSdpMsg(sdpBody);
        log("Create Invite inBoundMimeBody" + inBoundMimeBody.toString());
        log("Create Invite currentMimeBody" + currentMimeBody.toString());
        DsMimeBody modifiedMimeBody = HeaderUtils.changeSDP(inBoundMimeBody, currentMimeBody);
        if (null == modifiedMimeBody) {
            return;
        }
        log("Create Invite modifiedMimeBody" + modifiedMimeBody.toString());
        invite.setMimeBody(modifiedMimeBody);
        HeaderUtils.modifyContentType(invite);

    }

    private void log(String msg) {
        // All messages here are emitted only at DEBUG5.
        if (Log.isEnabled(Log.DEBUG5)) {
                Log.debug5(msg);
        }
    }

    /**
     * A dialog, when present, is stored on the ltp with the ltp as its application data. Only
     * status 180 raises a ringing event on reCon1; other provisional codes are just logged.
     */
    void processProvisionalResponse(DsSipResponse response, DsSipInviteDialog dialog) {
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " processProvisionalResponse" + Log.LINE_SEPARATOR + response);
        }

        if (null != dialog) {
            ltp.setDialog(dialog);
            dialog.setApplicationData(ltp);
        }

        if (response.getStatusCode() == 180) {
            CallConnectionRingingEvent ccre = new CallConnectionRingingEvent(reCon1, response);
            ltp.dispatchEvent(ccre);
        }
    }

    /**
     * Stores the application media line of the response SDP in the call.
     * 
     * @param response
     */

    private void setMrcpMLine(DsSipResponse response) {
        // A body that does not parse as SDP is logged at debug and leaves the call's m-line
        // unchanged.
        String bodyStr = response.getBody().toString();

        DsSdpMsg sdpMsg = null;

        try {
            sdpMsg = new DsSdpMsg(bodyStr);
        } catch (DsSdpMsgException e) {
            Log.debug("Got DsSdpMsgException while getting sdp");
            return;
        } catch (IOException e) {
            Log.debug("Got IOException while getting sdp");
            return;
        }

        DsSdpMediaDescription m = null;

        DsSdpMediaDescription[] medias = sdpMsg.getMediaDescriptionList();
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug("Number of m lines are " + medias.length);
        }
        // Stops at the first "application" media line. If there is none, the last media line is
        // stored, and with no media line nothing is.
        for (int im = 0; im < medias.length; im++) {
            m = medias[im];
            m.getMediaType();
            String mediaType = m.getMediaType();
            if ("application".equals(mediaType)) {
                break;
            }

        }
        // m is null only when the SDP has no media lines at all.
        if (m != null) {
            getConnection().getCallImpl().setMrcpMline(m.toString());
        }
    }

    /**
     * These three setters copy the remote terminal's host, port and DTMF payload type into the
     * call shared by the connection.
     */
    private void setMediaHost(String val) {
        getConnection().getCallImpl().setMediaHost(val);
    }

    private void setRtpPort(int val) {
        getConnection().getCallImpl().setRtpPort(val);
    }

    private void setPayLoadType(int val) {
        getConnection().getCallImpl().setPayLoadType(val);
    }

    /**
     * Records the dialog on the ltp, then updates the remote media terminal from the final
     * response before reading its payload type, port and host. It sends an ACK through
     * setConnected, which moves the ltp to ConnectedState. Exceptions here lead to
     * connectionFailed; setConnected handles its own ACK failures.
     */
    void processAccepted(DsSipInviteDialog dialog) {
        DsSipResponse response = dialog.getFinalResponse();
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "[OUTBOUND] Invitation accepted");
        }
        ltp.setDialog(dialog);
        dialog.setApplicationData(ltp);

        RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
        Exception ex = null;
        try {
            rmt.update(response);
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(ltp.getUniqueId() + toString() + " invitation accepted " + rmt.toString());
            }

            if (Call.Type.MRCP == getConnection().getCallImpl().getType()) {
                setMrcpMLine(response);
            }

            setPayLoadType(rmt.getDTMFPayloadType());
            setRtpPort(rmt.getPort());
            setMediaHost(rmt.getHost());
            DsSipAckMessage ack;
            // The INVITE already carried the offer, so the ACK has no body.
            if (!sendMediaInAck) {
                ack = dialog.createAck(null, null);
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + toString() + " send ACK without sdp for callId=" + ltp.getCallId());
                }
            } else {
                // The offer belongs in the ACK but local media is not ready yet. No ACK is sent
                // and no failure is raised; startMedia sends it later, since it looks for a final
                // response with no ACK yet.
                if (!hasMedia("process accepted()")) {
                    return;
                }
                SDPBodyImpl body = getSDPBody(false, SDPBodyImpl.MessageType.REQUEST);
                ack = dialog.createAck(body.getBytes(), body.getDsContentType());
            }

            setConnected(ack);
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            ex = e;
        }

        if (null != ex) {
            connectionFailed("process accepted error", CallConnectionFailedEvent.Cause.IMPLEMENTATION_ERROR, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, ex);
        }
    }

    /**
     * Maps the status code to a failure cause. BUSY gives BUSY; REDIRECT gives INVALID_DESTINATION
     * with the Contact URI as source when present; NOT_FOUND gives INVALID_DESTINATION; 487 gives
     * CALL_NOT_ANSWERED. Any other code gives UNKNOWN with the response as source, and the
     * disconnect cause is always NORMAL.
     */
    void processRejected(DsSipResponse response) {
        String msg = " Invitation rejected ";
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + msg + Log.LINE_SEPARATOR + response);
        }
        int failureCause = CallConnectionFailedEvent.Cause.UNKNOWN;
        Object failureSource = response;
        int responseCode = response.getStatusCode();
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "[OUTBOUND] ;" + msg + ";resp_code=[" + responseCode + "];rem_host="
                    + address);
        }

        if (responseCode == Connection.RejectReasonCode.BUSY) {
            failureCause = CallConnectionFailedEvent.Cause.BUSY;
        } else if (responseCode == Connection.RejectReasonCode.REDIRECT) {
            failureCause = CallConnectionFailedEvent.Cause.INVALID_DESTINATION;

            // A Contact header that fails to parse is only logged, and the response stays the
            // failure source.
            try {
                DsSipContactHeader contactHeader = response.getContactHeaderValidate();
                if (null != contactHeader) {
                    failureSource = contactHeader.getURI();
                }
            } catch (Exception e) {
                Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            }
        } else if (responseCode == Connection.RejectReasonCode.NOT_FOUND) {
            failureCause = CallConnectionFailedEvent.Cause.INVALID_DESTINATION;
        } else if (responseCode == 487) {
            failureCause = CallConnectionFailedEvent.Cause.CALL_NOT_ANSWERED;
        }

        connectionFailed(msg, failureCause, CallConnectionDisconnectedEvent.Cause.NORMAL, failureSource);
    }

    /**
     * Treated as unanswered: CALL_NOT_ANSWERED with the text "Timeout" as source.
     */
    void processTimeOut() {
        String msg = " Invitation Timeout ";
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "[OUTBOUND] ;" + msg + ";rem_host=" + address);
        }
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + msg);
        }

        connectionFailed(msg, CallConnectionFailedEvent.Cause.CALL_NOT_ANSWERED, CallConnectionDisconnectedEvent.Cause.NORMAL, "Timeout");
    }

    /**
     * Reported with cause UNKNOWN and the text "Transport Error" as source.
     */
    void processTransportError() {
        String msg = " Invitation TransportError ";
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + "[OUTBOUND] ;" + msg + ";rem_host=" + address);
        }

        connectionFailed(msg, CallConnectionFailedEvent.Cause.UNKNOWN, CallConnectionDisconnectedEvent.Cause.NORMAL, "Transport Error");
    }

    /**
     * Reported as CALL_NOT_ANSWERED with the text "Canceled" as source.
     */
    void processCanceled(DsSipCancelMessage cancel) {
        String msg = " invitation Canceled ";
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + msg + cancel);
        }

        connectionFailed(msg, CallConnectionFailedEvent.Cause.CALL_NOT_ANSWERED, CallConnectionDisconnectedEvent.Cause.NORMAL, "Canceled");
    }

    /**
     * Throws when hasMedia rejects the local media. Otherwise it marks the offer for the ACK. If
     * the dialog already has a final response and no ACK, it sends the ACK now with SDP built as a
     * RESPONSE. With no dialog yet, processAccepted later sends the ACK with media.
     */
    void startMedia() throws IllegalStateException {
        if (!hasMedia("startMedia()")) {
            throw new IllegalStateException("Invalid media param");
        } else {
            sendMediaInAck = true;
        }

        DsSipInviteDialog dialog = ltp.getDialog();
        if (null == dialog) {
            return;
        }
        boolean sendAck = (dialog.getFinalResponse() != null && dialog.getAck() == null);
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " ::startMedia, sendAck=" + sendAck);
        }
        if (!sendAck) {
            return;
        }

        SDPBodyImpl tmp = getSDPBody(false, SDPBodyImpl.MessageType.RESPONSE);
        try {
            DsSipAckMessage ack = dialog.createAck(tmp.getBytes(), tmp.getDsContentType());
            setConnected(ack);
        } catch (Exception ex) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, ex});
            connectionFailed("startMedia error", CallConnectionFailedEvent.Cause.IMPLEMENTATION_ERROR, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, ex);
        }
    }

    /**
     * Sends the ACK; if that fails, it reports the failure and stops. Otherwise it may open a DTMF
     * subscription, makes sure the remote connection has been ringing, raises its ANSWERED active
     * event and activates ConnectedState. A missing remote connection leads to a disconnect with
     * IMPLEMENTATION_ERROR instead.
     */
    private void setConnected(DsSipAckMessage ack) {
        Exception ex = null;
        try {
            ltp.getDialog().sendAck(ack);
        } catch (Exception e) {
            Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            ex = e;
        }

        if (null != ex) {
            connectionFailed("send ACK error", CallConnectionFailedEvent.Cause.IMPLEMENTATION_ERROR, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, ex);
            return;
        }

        DsSipResponse response = ltp.getDialog().getFinalResponse();

        DsSipHeaderInterface h = response.getHeader(DsSipConstants.BS_CALL_INFO);
        // A Call-Info header containing CALL_INFO_VALUE makes the ltp subscribe to telephony
        // events on the established dialog.
        if (h != null && h.getValue().indexOf(CALL_INFO_VALUE) != -1) { // create
                                                                        // DTMFAVT
                                                                        // subscription
            ltp.dtmfSubscribeDialog = DsSipSubscribeDialog.createSubscribeDialog(ltp.getDialog().getDialogState(), ltp.getProvider()
                    .getTelephonyEventPackage(), ltp.getProvider().getTelephonyEventHeader(), 0L, new SubscriberCallback(ltp));
        }

        ConnectionImpl reConn = getRemoteConnection();
        if (null == reConn) {
            Log.log(ltp.toString() + "Remote connection not found" + Log.LINE_SEPARATOR + getConnection().getCallImpl());
            disconnect(CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR, -1, null);
            return;
        }
        // A connection that skipped 180 gets a ringing event first, so listeners see ringing
        // before active.
        if (reConn.getState() != Connection.State.RINGING) {
            CallConnectionRingingEvent ccre = new CallConnectionRingingEvent(reConn, ack);
            ltp.dispatchEvent(ccre);
        }

        // Cleared before the ANSWERED event so the call no longer ignores it, as activate set the
        // flag after the ORIGINATED event.
        loCon.getCallImpl().setIgnoreConnectionActiveEvent(false);
        CallConnectionActiveEvent ccae = new CallConnectionActiveEvent(reConn, CallConnectionActiveEvent.Cause.ANSWERED, null, ack);
        ltp.dispatchEvent(ccae);
        ConnectedState state = new ConnectedState(ltp);
        state.activate();
    }

    /**
     * Moves to disconnected first, then hangs up the invitation stored on the ltp. A hangup error
     * is only logged. code is only used in the debug log.
     */
    void disconnect(int cause, int code, Map<String, String> appData) throws IllegalStateException {
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(ltp.getUniqueId() + ltp.toString() + " disconnect, cause=" + cause + " ,code=" + code);
        }
        setDisconnected("local disconnect", cause, null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);

        DsSipInvitation invitation = ltp.getInvitation();
        if (null != invitation) {
            try {
                invitation.hangup();
            } catch (DsSipDialogException e) {
                Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
            }
        }
    }

    private void connectionFailed(String msg, int failedCause, int disconnectedCause, Object source) {
        // A null source becomes a new Exception, so the event still carries a stack trace.
        if (source == null) {
            source = new Exception("Stack trace");
        }
        Log.debug(ltp.getUniqueId() + ltp.toString() + " ContactingState : connectionFailed; reCon1 = " + reCon1.toString());
        CallConnectionEvent cce;
        boolean failedEvent = false;
        // A remote connection still IDLE gets a failed event, for example on a rejection before
        // any 180. Otherwise it gets a disconnected event carrying failedCause and the ltp's
        // disconnecting party. disconnectedCause only goes to setDisconnected.
        if (reCon1.getState() == Connection.State.IDLE) {
            failedEvent = true;
            cce = new CallConnectionFailedEvent(reCon1, failedCause, source);
        } else {
            cce = new CallConnectionDisconnectedEvent(reCon1, failedCause, ltp.getDisconnectingParty(), source);
        }

        Log.debug(ltp.getUniqueId() + ltp.toString() + " ContactingState : connectionFailed; dispatching event FE = " + failedEvent);
        ltp.dispatchEvent(cce);
        setDisconnected(msg, disconnectedCause, source, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    }

    /**
     * Returns reCon1 unless it is DISCONNECTED. In that case it takes the first connection of the
     * call other than the ltp's own, gives it the ltp's remote media terminal and returns it.
     * Returns null when the call has only the local connection, and throws when the call returns
     * no array.
     */
    private ConnectionImpl getRemoteConnection() {
        if (reCon1.getState() != Connection.State.DISCONNECTED) {
            return reCon1;
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(ltp.getUniqueId() + ltp.toString() + " Remote Connection " + reCon1);
        }
        ConnectionImpl connection = getConnection();
        CallImpl call = connection.getCallImpl();
        ConnectionImpl[] cons = call.getConnectionsImpl();
        if (null == cons) {
            throw new NullPointerException("illegal null connections");
        }
        for (int i = 0; i < cons.length; i++) {
            if (cons[i] == connection) {
                continue;
            } else {
                cons[i].setMediaTerminal(ltp.getRemoteMediaTerminal());
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(ltp.getUniqueId() + ltp.toString() + " Replace Remote Connection to " + cons[i]);
                }
                return cons[i];
            }
        }
        return null;
    }

}
