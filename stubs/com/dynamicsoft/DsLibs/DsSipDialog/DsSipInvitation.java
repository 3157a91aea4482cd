// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;

import java.io.IOException;

/**
 * One initial INVITE, received (UAS) or sent (UAC), and the INVITE dialog it makes: the same DsSipInviteDialog from the first
 * response with a To tag onwards. Callers lock on this object, so it uses a private lock and calls back outside it.
 */
public class DsSipInvitation {
    private final Object lock = new Object();
    private final DsSipServerTransaction serverTxn;
    private final SIPRequest received;
    private final String localTag;
    private final DsSipInviteMessage sent;
    private DsSipClientTransaction clientTxn;
    private volatile DsSipInvitationInterface ic;
    private volatile DsSipInviteDialogInterface idc;
    private volatile DsSipReinvitationInterface rc;
    private DsSipInviteDialog dialog;
    private DsSipResponse finalResponse;
    private boolean provisional;
    private boolean cancelPending;

    DsSipInvitation(DsSipServerTransaction txn, SIPRequest invite) {
        serverTxn = txn;
        received = invite;
        localTag = SipText.newTag();
        sent = null;
    }

    DsSipInvitation(DsSipInviteMessage invite, DsSipInvitationInterface ic, DsSipInviteDialogInterface idc,
            DsSipReinvitationInterface rc) {
        serverTxn = null;
        received = null;
        localTag = null;
        sent = invite;
        setInterfaces(ic, idc, rc);
    }

    public DsSipInviteMessage getInvite() {
        if (serverTxn != null) {
            return (DsSipInviteMessage) serverTxn.getRequest();
        }
        synchronized (lock) {
            return clientTxn != null ? (DsSipInviteMessage) clientTxn.getRequest() : sent;
        }
    }

    public DsSipResponse createResponse(int code, DsByteString reason) throws DsSipDialogException {
        return createResponse(code, reason, null);
    }

    /** A response to the received INVITE; all but 100 carry this invitation's To tag. */
    public DsSipResponse createResponse(int code, DsByteString reason, DsSipContactHeader contact) throws DsSipDialogException {
        if (received == null) {
            throw new DsSipDialogException("not an incoming invitation");
        }
        try {
            SIPResponse r = received.createResponse(code, reason == null ? null : reason.toString());
            if (code > 100) {
                r.getTo().setTag(localTag);
            }
            DsSipResponse resp = (DsSipResponse) SipText.toDs(r.encode());
            if (contact != null) {
                resp.addHeader(contact);
            }
            return resp;
        } catch (DsSipDialogException e) {
            throw e;
        } catch (Exception e) {
            throw new DsSipDialogException("cannot create the response", e);
        }
    }

    /** Sends a 1xx; one with a To tag creates the early dialog, which is returned. */
    public DsSipInviteDialog proceed(DsSipResponse r) throws DsSipDialogException, IOException {
        DsSipInviteDialog d;
        synchronized (lock) {
            checkPending(r, 1);
            d = r.getStatusCode() > 100 ? dialogFor(r) : dialog;
        }
        send(r);
        return d;
    }

    /** Sends a 2xx and returns the confirmed dialog; the 2xx is retransmitted until the ACK. */
    public DsSipInviteDialog accept(DsSipResponse r) throws DsSipDialogException, IOException {
        DsSipInviteDialog d;
        synchronized (lock) {
            checkPending(r, 2);
            d = dialogFor(r);
            if (d == null) {
                throw new DsSipDialogException("2xx without To tag");
            }
            finalResponse = r;
        }
        d.setFinalResponse(r);
        send(r);
        DsSipInvitationManager.forgetLater(SipText.txnKey(received), this);
        d.retransmit(r);
        return d;
    }

    /** Sends a final response >= 300 (the transaction layer absorbs its ACK). */
    public void reject(DsSipResponse r) throws DsSipDialogException, IOException {
        if (r.getStatusCode() < 300) {
            throw new DsSipDialogException("not a rejection: " + r.getStatusCode());
        }
        if (!finish(r)) {
            throw new DsSipDialogException("the final response was already sent");
        }
        send(r);
    }

    public void setInterfaces(DsSipInvitationInterface ic, DsSipInviteDialogInterface idc, DsSipReinvitationInterface rc) {
        this.ic = ic;
        this.idc = idc;
        this.rc = rc;
    }

    public DsSipDialogState getDialogState() {
        synchronized (lock) {
            return dialog == null ? null : dialog.getDialogState();
        }
    }

    public DsSipResponse getFinalResponse() {
        synchronized (lock) {
            return finalResponse;
        }
    }

    /** Sends the INVITE in an INVITE client transaction. */
    public void start() throws DsSipDialogException, IOException {
        if (sent == null) {
            throw new DsSipDialogException("not an outgoing invitation");
        }
        try {
            DsSipClientTransaction ct = DsSipInvitationManager.tm().createClientTransaction(sent, new ClientCallback(), null);
            synchronized (lock) {
                clientTxn = ct;
            }
            ct.start();
        } catch (DsSipDialogException e) {
            throw e;
        } catch (DsException e) {
            throw new DsSipDialogException("cannot send the INVITE", e);
        }
    }

    /**
     * UAC: CANCEL before the final response (held back until a provisional response came); after a 2xx, ACK (if not yet
     * sent) and BYE; after a rejection nothing.
     */
    public void hangup() throws DsSipDialogException {
        DsSipClientTransaction ct;
        DsSipResponse fr;
        DsSipInviteDialog d;
        boolean deferred;
        synchronized (lock) {
            ct = clientTxn;
            fr = finalResponse;
            d = dialog;
            deferred = sent != null && fr == null && !provisional;
            cancelPending = deferred;
        }
        if (ct == null || deferred) {
            return;
        }
        try {
            if (fr == null) {
                ct.cancel();
            } else if (fr.getStatusCode() / 100 == 2 && d != null) {
                if (d.getAck() == null) {
                    d.sendAck(null);
                }
                if (!d.isDialogTerminated()) {
                    d.terminate(d.createBye());
                }
            }
        } catch (DsSipDialogException e) {
            throw e;
        } catch (IOException | DsException e) {
            throw new DsSipDialogException("hangup failed", e);
        }
    }

    boolean isUas() {
        return received != null;
    }

    DsSipInviteDialogInterface idc() {
        return idc;
    }

    DsSipReinvitationInterface rc() {
        return rc;
    }

    /** CANCEL for this pending INVITE (already answered 200): 487 to the INVITE and the cancelled callback. */
    void cancelled(DsSipCancelMessage cancel) throws DsSipDialogException, IOException {
        if (endPending()) {
            DsSipInvitationInterface cb = ic;
            if (cb != null) {
                cb.cancelled(this, cancel);
            }
        }
    }

    /** Ends a still pending incoming INVITE with 487 (CANCEL, or BYE on the early dialog); false if it was answered. */
    boolean endPending() throws DsSipDialogException, IOException {
        if (received == null) {
            return false;
        }
        DsSipResponse r = createResponse(487, null);
        if (!finish(r)) {
            return false;
        }
        send(r);
        return true;
    }

    private void checkPending(DsSipResponse r, int responseClass) throws DsSipDialogException {
        if (received == null) {
            throw new DsSipDialogException("not an incoming invitation");
        }
        if (finalResponse != null) {
            throw new DsSipDialogException("the final response was already sent");
        }
        if (r.getStatusCode() / 100 != responseClass) {
            throw new DsSipDialogException("unexpected status " + r.getStatusCode());
        }
    }

    /** Records a final response >= 300 if none was given yet, and ends the early dialog. */
    private boolean finish(DsSipResponse r) {
        DsSipInviteDialog d;
        synchronized (lock) {
            if (finalResponse != null) {
                return false;
            }
            finalResponse = r;
            d = dialog;
        }
        if (d != null) {
            d.setFinalResponse(r);
            d.end();
        }
        if (received != null) {
            DsSipInvitationManager.forgetLater(SipText.txnKey(received), this);
        }
        return true;
    }

    private void send(DsSipResponse r) throws DsSipDialogException, IOException {
        try {
            serverTxn.sendResponse(r);
        } catch (DsSipDialogException e) {
            throw e;
        } catch (DsException e) {
            throw new DsSipDialogException("cannot send the response", e);
        }
    }

    /** UAS, under the lock: the dialog for a response we send, created at the first one with a To tag. */
    private DsSipInviteDialog dialogFor(DsSipResponse r) throws DsSipDialogException {
        SIPMessage j = SipText.parse(r);
        String tag = j.getTo().getTag();
        if (tag == null) {
            return dialog;
        }
        if (dialog == null) {
            String target = SipText.contactUri(received);
            DsSipDialogState s = new DsSipDialogState(received.getCallId().getCallId(), tag, received.getFrom().getTag(),
                    SipText.withoutTag(received.getTo()), SipText.withoutTag(received.getFrom()), 0,
                    received.getCSeq().getSeqNumber(), target != null ? target : received.getFrom().getAddress().getURI().toString(),
                    SipText.routeSet(received, false), SipText.contactValue(j));
            dialog = new DsSipInviteDialog(this, s);
            DsSipInvitationManager.getDialogTable().put(dialog);
        } else {
            dialog.getDialogState().setLocalContact(SipText.contactValue(j));
        }
        return dialog;
    }

    /** UAC: the dialog for a received response with a To tag; a 2xx from another fork moves the early dialog over to it. */
    private DsSipInviteDialog dialogFor(SIPMessage j) throws DsSipDialogException {
        String tag = j.getTo().getTag();
        SIPRequest invite = (SIPRequest) SipText.parse(getInvite());
        synchronized (lock) {
            if (dialog == null) {
                String target = SipText.contactUri(j);
                DsSipDialogState s = new DsSipDialogState(j.getCallId().getCallId(), j.getFrom().getTag(), tag,
                        SipText.withoutTag(j.getFrom()), SipText.withoutTag(j.getTo()), j.getCSeq().getSeqNumber(), 0,
                        target != null ? target : invite.getRequestURI().toString(), SipText.routeSet(j, true),
                        SipText.contactValue(invite));
                dialog = new DsSipInviteDialog(this, s);
                DsSipInvitationManager.getDialogTable().put(dialog);
                return dialog;
            }
            DsSipDialogState s = dialog.getDialogState();
            s.sawLocalCSeq(j.getCSeq().getSeqNumber());
            if (tag.equals(s.remoteTag())) {
                s.takeResponse(tag, j, SipText.routeSet(j, true));
            } else {
                DsSipInvitationManager.getDialogTable().remove(dialog);
                s.takeResponse(tag, j, SipText.routeSet(j, true));
                DsSipInvitationManager.getDialogTable().put(dialog);
            }
            return dialog;
        }
    }

    /** Reports the INVITE client transaction's results to ic. */
    private final class ClientCallback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction txn, DsSipResponse r) {
            boolean cancel;
            synchronized (lock) {
                provisional = true;
                cancel = cancelPending;
                cancelPending = false;
            }
            if (cancel) {
                try {
                    txn.cancel();
                } catch (IOException | DsException e) {
                    SipText.LOG.debug("CANCEL failed", e);
                }
            }
            DsSipInviteDialog d = null;
            try {
                SIPMessage j = SipText.parse(r);
                if (r.getStatusCode() > 100 && j.getTo().getTag() != null) {
                    d = dialogFor(j);
                }
            } catch (DsSipDialogException e) {
                SipText.LOG.debug("bad provisional response", e);
            }
            DsSipInvitationInterface cb = ic;
            if (cb == null) {
                return;
            }
            if (d != null) {
                cb.proceeding(DsSipInvitation.this, r, d);
            } else {
                cb.proceeding(DsSipInvitation.this, r);
            }
        }

        @Override
        public void finalResponse(DsSipClientTransaction txn, DsSipResponse r) {
            if (r.getStatusCode() / 100 != 2) {
                if (finish(r) && ic != null) {
                    ic.rejected(DsSipInvitation.this);
                }
                return;
            }
            DsSipInviteDialog d;
            try {
                SIPMessage j = SipText.parse(r);
                if (j.getTo().getTag() == null) {
                    throw new DsSipDialogException("2xx without To tag");
                }
                d = dialogFor(j);
            } catch (DsSipDialogException e) {
                SipText.LOG.debug("bad 2xx", e);
                return;
            }
            synchronized (lock) {
                if (finalResponse != null) {
                    return;
                }
                finalResponse = r;
            }
            d.setFinalResponse(r);
            if (ic != null) {
                ic.accepted(DsSipInvitation.this, d);
            }
        }

        @Override
        public void timeOut(DsSipClientTransaction txn) {
            if (ended() && ic != null) {
                ic.timeOut(DsSipInvitation.this);
            }
        }

        @Override
        public void icmpError(DsSipClientTransaction txn) {
            if (ended() && ic != null) {
                ic.transportError(DsSipInvitation.this);
            }
        }

        /** The transaction failed without a final response: ends the early dialog; false if a final response came. */
        private boolean ended() {
            DsSipInviteDialog d;
            synchronized (lock) {
                if (finalResponse != null) {
                    return false;
                }
                d = dialog;
            }
            if (d != null) {
                d.end();
            }
            return true;
        }
    }
}
