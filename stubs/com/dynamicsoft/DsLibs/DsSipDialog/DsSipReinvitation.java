// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAckMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.io.IOException;

/** A re-INVITE in an INVITE dialog, received (answer, then ack) or sent (proceeding, accepted or rejected, then sendAck). */
public class DsSipReinvitation {
    private final Object lock = new Object();
    private final DsSipInviteDialog dialog;
    private final DsSipInviteMessage sent;
    private final DsSipServerTransaction serverTxn;
    private final SIPRequest received;
    private DsSipClientTransaction clientTxn;
    private DsSipResponse finalResponse;
    private DsSipAckMessage ack;
    private DsSipInvitationManager.Resender resender;

    DsSipReinvitation(DsSipInviteDialog dialog, DsSipInviteMessage invite) {
        this.dialog = dialog;
        sent = invite;
        serverTxn = null;
        received = null;
    }

    DsSipReinvitation(DsSipInviteDialog dialog, DsSipServerTransaction txn, SIPRequest invite) {
        this.dialog = dialog;
        sent = null;
        serverTxn = txn;
        received = invite;
    }

    public DsSipInviteMessage getInvite() {
        if (serverTxn != null) {
            return (DsSipInviteMessage) serverTxn.getRequest();
        }
        synchronized (lock) {
            return clientTxn != null ? (DsSipInviteMessage) clientTxn.getRequest() : sent;
        }
    }

    public DsSipInviteDialog getDialog() {
        return dialog;
    }

    /** The ACK to our 2xx to an incoming re-INVITE. */
    public DsSipAckMessage getAck() {
        synchronized (lock) {
            return ack;
        }
    }

    public DsSipResponse getFinalResponse() {
        synchronized (lock) {
            return finalResponse;
        }
    }

    /** A response to the received re-INVITE; a 2xx gets our Contact. */
    public DsSipResponse createResponse(int code, DsByteString reason, byte[] body, DsByteString contentType)
            throws DsSipDialogException {
        if (received == null) {
            throw new DsSipDialogException("not an incoming re-INVITE");
        }
        try {
            SIPResponse r = received.createResponse(code, reason == null ? null : reason.toString());
            String contact = dialog.getDialogState().localContact();
            if (code / 100 == 2 && contact != null) {
                r.addHeader(StringMsgParser.parseSIPHeader("Contact: " + contact + "\r\n"));
            }
            DsSipResponse resp = (DsSipResponse) SipText.toDs(r.encode());
            if (body != null) {
                resp.setBody(body, contentType);
            }
            return resp;
        } catch (DsSipDialogException e) {
            throw e;
        } catch (Exception e) {
            throw new DsSipDialogException("cannot create the response", e);
        }
    }

    /** Sends the final response to the received re-INVITE; a 2xx is retransmitted until the ACK (then rc.ack). */
    public void answer(DsSipResponse r) throws DsSipDialogException, IOException {
        synchronized (lock) {
            if (received == null || finalResponse != null) {
                throw new DsSipDialogException("no re-INVITE to answer");
            }
            finalResponse = r;
        }
        send(r);
        DsSipInvitationManager.forgetLater(SipText.txnKey(received), this);
        if (r.getStatusCode() / 100 == 2) {
            synchronized (lock) {
                if (ack == null) {
                    resender = DsSipInvitationManager.resend(r, dialog::ackTimeout);
                }
            }
        }
    }

    /** Sends the ACK for the 2xx to our re-INVITE (a default one for null). */
    public void sendAck(DsSipAckMessage a) throws DsSipDialogException, IOException {
        DsSipResponse fr = getFinalResponse();
        if (sent == null || fr == null || fr.getStatusCode() / 100 != 2) {
            throw new DsSipDialogException("no 2xx to acknowledge");
        }
        if (a == null) {
            a = (DsSipAckMessage) dialog.getDialogState().build("ACK", fr.getCSeqNumber());
        }
        synchronized (lock) {
            ack = a;
        }
        DsSipInvitationManager.tm().sendStateless(a);
    }

    void start() throws DsSipDialogException, IOException {
        DsSipClientTransaction ct = dialog.start(sent, new ClientCallback());
        synchronized (lock) {
            clientTxn = ct;
        }
    }

    void ackReceived(DsSipAckMessage a, long cseq) {
        synchronized (lock) {
            if (received == null || received.getCSeq().getSeqNumber() != cseq || ack != null || finalResponse == null) {
                return;
            }
            ack = a;
            if (resender != null) {
                resender.stop();
            }
        }
        DsSipReinvitationInterface cb = dialog.invitation().rc();
        if (cb != null) {
            cb.ack(this);
        }
    }

    void resendAck(long cseq) throws DsSipDialogException, IOException {
        DsSipAckMessage a;
        synchronized (lock) {
            a = finalResponse != null && finalResponse.getCSeqNumber() == cseq ? ack : null;
        }
        if (a != null) {
            DsSipInvitationManager.tm().sendStateless(a);
        }
    }

    /** CANCEL for this pending re-INVITE (already answered 200): 487 and rc.cancelled. */
    void cancelled(DsSipCancelMessage cancel) throws DsSipDialogException, IOException {
        DsSipResponse r = createResponse(487, null, null, null);
        synchronized (lock) {
            if (finalResponse != null) {
                return;
            }
            finalResponse = r;
        }
        send(r);
        DsSipInvitationManager.forgetLater(SipText.txnKey(received), this);
        DsSipReinvitationInterface cb = dialog.invitation().rc();
        if (cb != null) {
            cb.cancelled(this, cancel);
        }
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

    /** Reports our re-INVITE's results to rc; a timeout or transport error is a rejection with a local 408 or 503. */
    private final class ClientCallback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction txn, DsSipResponse r) {
            DsSipReinvitationInterface cb = dialog.invitation().rc();
            if (cb != null) {
                cb.proceeding(DsSipReinvitation.this, r);
            }
        }

        @Override
        public void finalResponse(DsSipClientTransaction txn, DsSipResponse r) {
            dialog.getDialogState().sawLocalCSeq(r.getCSeqNumber());
            synchronized (lock) {
                if (finalResponse != null) {
                    return;
                }
                finalResponse = r;
            }
            DsSipReinvitationInterface cb = dialog.invitation().rc();
            if (r.getStatusCode() / 100 == 2) {
                try {
                    dialog.getDialogState().takeRemoteTarget(SipText.parse(r));
                } catch (DsSipDialogException e) {
                    SipText.LOG.debug("bad 2xx to re-INVITE", e);
                }
                if (cb != null) {
                    cb.accepted(DsSipReinvitation.this);
                }
            } else if (cb != null) {
                cb.rejected(DsSipReinvitation.this);
            }
        }

        @Override
        public void timeOut(DsSipClientTransaction txn) {
            failed(408);
        }

        @Override
        public void icmpError(DsSipClientTransaction txn) {
            failed(503);
        }

        private void failed(int code) {
            try {
                SIPRequest j = (SIPRequest) SipText.parse(getInvite());
                finalResponse(null, (DsSipResponse) SipText.toDs(j.createResponse(code).encode()));
            } catch (DsSipDialogException e) {
                SipText.LOG.debug("re-INVITE failure not reported", e);
            }
        }
    }
}
