// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAckMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipByeMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;

/** An INVITE dialog, early or confirmed, on either side; the same object from the first To tag to the end. */
public class DsSipInviteDialog extends DsSipDialog {
    private static final DsSipClientTransactionInterface IGNORE = new DsSipClientTransactionInterface() {
        @Override
        public void provisionalResponse(DsSipClientTransaction txn, DsSipResponse r) {
        }

        @Override
        public void finalResponse(DsSipClientTransaction txn, DsSipResponse r) {
        }

        @Override
        public void timeOut(DsSipClientTransaction txn) {
        }

        @Override
        public void icmpError(DsSipClientTransaction txn) {
        }
    };

    private final Object lock = new Object();
    private final DsSipInvitation invitation;
    private final DsSipDialogState state;
    private volatile Object applicationData;
    private DsSipResponse finalResponse;
    private DsSipAckMessage ack;
    private DsSipByeMessage bye;
    private boolean terminated;
    private DsSipInvitationManager.Resender resender;
    private DsSipReinvitation lastOutgoing;
    private DsSipReinvitation lastIncoming;

    DsSipInviteDialog(DsSipInvitation invitation, DsSipDialogState state) {
        this.invitation = invitation;
        this.state = state;
    }

    @Override
    public DsSipDialogKey getKey() {
        return state.key();
    }

    public DsSipDialogState getDialogState() {
        return state;
    }

    public void setApplicationData(Object o) {
        applicationData = o;
    }

    public Object getApplicationData() {
        return applicationData;
    }

    public DsSipResponse createResponse(int code) throws DsSipDialogException {
        return invitation.createResponse(code, null, null);
    }

    public DsSipResponse createResponse(int code, DsSipContactHeader contact) throws DsSipDialogException {
        return invitation.createResponse(code, null, contact);
    }

    public void accept(DsSipResponse r) throws DsSipDialogException, IOException {
        invitation.accept(r);
    }

    public void reject(DsSipResponse r) throws DsSipDialogException, IOException {
        invitation.reject(r);
    }

    /** The final response to the initial INVITE, received (UAC) or sent (UAS). */
    public DsSipResponse getFinalResponse() {
        synchronized (lock) {
            return finalResponse;
        }
    }

    /** UAS: the ACK received; UAC: the ACK sent. */
    public DsSipAckMessage getAck() {
        synchronized (lock) {
            return ack;
        }
    }

    /** The ACK for the 2xx: its CSeq number, to the remote target along the route set. */
    public DsSipAckMessage createAck(byte[] body, DsByteString contentType) throws DsSipDialogException {
        DsSipResponse fr = getFinalResponse();
        if (fr == null || fr.getStatusCode() / 100 != 2) {
            throw new DsSipDialogException("no 2xx to acknowledge");
        }
        DsSipAckMessage a = (DsSipAckMessage) state.build("ACK", fr.getCSeqNumber());
        if (body != null) {
            a.setBody(body, contentType);
        }
        return a;
    }

    /** Sends the ACK (a default one for null) and keeps it, to answer retransmitted 2xx with it. */
    public void sendAck(DsSipAckMessage a) throws DsSipDialogException, IOException {
        if (a == null) {
            a = createAck(null, null);
        }
        synchronized (lock) {
            ack = a;
        }
        DsSipInvitationManager.tm().sendStateless(a);
    }

    public DsSipByeMessage getBye() {
        synchronized (lock) {
            return bye;
        }
    }

    public DsSipByeMessage createBye() throws DsSipDialogException {
        return (DsSipByeMessage) state.build("BYE", state.nextCSeq());
    }

    public boolean isDialogTerminated() {
        synchronized (lock) {
            return terminated;
        }
    }

    /** Sends the BYE and ends the dialog. */
    public void terminate(DsSipByeMessage b) throws DsSipDialogException, IOException {
        synchronized (lock) {
            if (terminated) {
                throw new DsSipDialogException("dialog already terminated");
            }
            bye = b;
        }
        end();
        start(b, IGNORE);
    }

    /** A re-INVITE with the next CSeq and our Contact. */
    public DsSipInviteMessage createReinvite(DsByteString unused) throws DsSipDialogException {
        return (DsSipInviteMessage) state.build("INVITE", state.nextCSeq());
    }

    /** Sends a re-INVITE; its progress goes to the invitation's DsSipReinvitationInterface. */
    public DsSipReinvitation reinvite(DsSipInviteMessage m) throws DsSipDialogException, IOException {
        DsSipReinvitation r = new DsSipReinvitation(this, m);
        synchronized (lock) {
            if (terminated) {
                throw new DsSipDialogException("dialog terminated");
            }
            if (lastOutgoing != null && lastOutgoing.getFinalResponse() == null) {
                throw new DsSipDialogException("a re-INVITE is pending");
            }
            lastOutgoing = r;
        }
        try {
            r.start();
        } catch (DsSipDialogException | IOException e) {
            synchronized (lock) {
                lastOutgoing = null;
            }
            throw e;
        }
        return r;
    }

    /** A complete in-dialog request of the method's class, with the next CSeq. */
    public DsSipRequest createSubsequentRequest(DsByteString method) throws DsSipDialogException {
        return state.createRequest(method);
    }

    /** Sends an in-dialog non-INVITE request; the final response goes to idc.requestResponded, failures to idc.requestError. */
    public void sendNonInviteRequest(DsSipRequest r) throws DsSipDialogException, IOException {
        start(r, new NonInviteCallback());
    }

    DsSipInvitation invitation() {
        return invitation;
    }

    void setFinalResponse(DsSipResponse r) {
        synchronized (lock) {
            finalResponse = r;
        }
    }

    /** UAS: retransmits our 2xx until its ACK. */
    void retransmit(DsSipResponse r) {
        synchronized (lock) {
            if (ack == null && !terminated) {
                resender = DsSipInvitationManager.resend(r, this::ackTimeout);
            }
        }
    }

    /** No ACK for our 2xx within 64*T1: the dialog is ended with a BYE. */
    void ackTimeout() {
        try {
            if (!isDialogTerminated()) {
                terminate(createBye());
            }
        } catch (DsSipDialogException | IOException e) {
            SipText.LOG.debug("BYE after missing ACK failed", e);
        }
        DsSipInviteDialogInterface cb = invitation.idc();
        if (cb != null) {
            cb.terminated(this);
        }
    }

    /** Marks the dialog terminated and drops it from the table. */
    void end() {
        synchronized (lock) {
            terminated = true;
            if (resender != null) {
                resender.stop();
            }
        }
        DsSipInvitationManager.getDialogTable().remove(this);
    }

    DsSipClientTransaction start(DsSipRequest r, DsSipClientTransactionInterface cb) throws DsSipDialogException, IOException {
        try {
            DsSipClientTransaction ct = DsSipInvitationManager.tm().createClientTransaction(r, cb, null);
            ct.start();
            return ct;
        } catch (DsSipDialogException e) {
            throw e;
        } catch (DsException e) {
            throw new DsSipDialogException("cannot send " + r.getMethod(), e);
        }
    }

    /** A request received in this dialog (routed here by Call-ID and tags). */
    void received(DsSipServerTransaction txn, SIPRequest j) throws IOException, DsException {
        String method = j.getMethod();
        long cseq = j.getCSeq().getSeqNumber();
        if (method.equals("ACK")) {
            ackReceived((DsSipAckMessage) txn.getRequest(), cseq);
        } else if (!state.takeRemoteCSeq(cseq)) {
            txn.sendResponse(500);
        } else if (method.equals("INVITE")) {
            reinvited(txn, j);
        } else if (method.equals("BYE")) {
            byeReceived(txn);
        } else if (invitation.idc() instanceof DsSipInviteDialogNonInviteProcessInterface cb) {
            cb.request(this, txn);
        } else {
            txn.sendResponse(405);
        }
    }

    private void ackReceived(DsSipAckMessage a, long cseq) {
        DsSipReinvitation in;
        boolean first = false;
        synchronized (lock) {
            in = lastIncoming;
            if (invitation.isUas() && finalResponse != null && finalResponse.getCSeqNumber() == cseq) {
                first = ack == null;
                if (first) {
                    ack = a;
                    if (resender != null) {
                        resender.stop();
                    }
                }
                in = null;
            }
        }
        DsSipInviteDialogInterface cb = invitation.idc();
        if (first && cb != null) {
            cb.ack(this);
        } else if (in != null) {
            in.ackReceived(a, cseq);
        }
    }

    private void reinvited(DsSipServerTransaction txn, SIPRequest j) throws IOException, DsException {
        DsSipReinvitation r = new DsSipReinvitation(this, txn, j);
        synchronized (lock) {
            if (lastOutgoing != null && lastOutgoing.getFinalResponse() == null) {
                r = null;
            } else {
                lastIncoming = r;
            }
        }
        if (r == null) {
            txn.sendResponse(491);
            return;
        }
        DsSipInvitationManager.remember(SipText.txnKey(j), r);
        DsSipInviteDialogInterface cb = invitation.idc();
        if (cb != null) {
            cb.reinvited(this, r);
        } else {
            r.answer(r.createResponse(500, null, null, null));
        }
    }

    private void byeReceived(DsSipServerTransaction txn) throws IOException, DsException {
        txn.sendResponse(200);
        synchronized (lock) {
            bye = (DsSipByeMessage) txn.getRequest();
        }
        end();
        invitation.endPending();
        DsSipInviteDialogInterface cb = invitation.idc();
        if (cb != null) {
            cb.terminated(this);
        }
    }

    /** A retransmitted 2xx to our INVITE or re-INVITE with this CSeq: send our ACK again. */
    void resendAck(long cseq) throws DsSipDialogException, IOException {
        DsSipAckMessage a = null;
        DsSipReinvitation out;
        synchronized (lock) {
            out = lastOutgoing;
            if (!invitation.isUas() && finalResponse != null && finalResponse.getCSeqNumber() == cseq) {
                a = ack;
                out = null;
            }
        }
        if (a != null) {
            DsSipInvitationManager.tm().sendStateless(a);
        } else if (out != null) {
            out.resendAck(cseq);
        }
    }

    /** Reports the responses to a request sent with sendNonInviteRequest. */
    private final class NonInviteCallback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction txn, DsSipResponse r) {
        }

        @Override
        public void finalResponse(DsSipClientTransaction txn, DsSipResponse r) {
            state.sawLocalCSeq(r.getCSeqNumber());
            if (invitation.idc() instanceof DsSipInviteDialogNonInviteProcessInterface cb) {
                cb.requestResponded(DsSipInviteDialog.this, r, txn);
            }
        }

        @Override
        public void timeOut(DsSipClientTransaction txn) {
            if (invitation.idc() instanceof DsSipInviteDialogNonInviteProcessInterface cb) {
                cb.requestError(DsSipInviteDialog.this, txn, 1);
            }
        }

        @Override
        public void icmpError(DsSipClientTransaction txn) {
            if (invitation.idc() instanceof DsSipInviteDialogNonInviteProcessInterface cb) {
                cb.requestError(DsSipInviteDialog.this, txn, 2);
            }
        }
    }
}
