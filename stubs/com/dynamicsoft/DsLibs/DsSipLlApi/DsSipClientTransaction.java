// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipLlApi;

import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterfaceFactory;
import com.dynamicsoft.DsLibs.DsSipAuth.DsClientAuthManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsConfigManager;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ObjectInUseException;
import javax.sip.SipException;
import javax.sip.Timeout;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import java.io.IOException;
import java.text.ParseException;

/**
 * One client transaction as the project sees it; underneath, one jain-sip client transaction per send (a 401/407
 * answered with credentials resends the request in a new jain-sip transaction owned by the same object).
 */
public class DsSipClientTransaction extends DsSipTransaction {
    private final DsSipTransactionManager tm;
    private final DsSipClientTransactionInterface callback;
    private final boolean invite;
    private final int retries;
    private Request request;
    private DsSipRequest dsRequest;
    private ClientTransaction current;
    private int retransmits;
    private boolean done;

    DsSipClientTransaction(DsSipTransactionManager tm, Request request, DsSipRequest dsRequest, DsSipClientTransactionInterface callback) {
        this.tm = tm;
        this.callback = callback;
        this.request = request;
        this.dsRequest = dsRequest;
        this.invite = Request.INVITE.equals(request.getMethod());
        this.retries = DsConfigManager.getRetryCount((byte) (invite ? 0 : 1));
    }

    public void start() throws IOException, DsException {
        Request r;
        synchronized (this) {
            if (current != null) {
                throw new DsException("the transaction was already started");
            }
            r = request;
        }
        send(r);
    }

    // stand-in glue: the request as currently sent (after any auth resend)
    public synchronized DsSipRequest getRequest() {
        return dsRequest;
    }

    // stand-in glue: sends a CANCEL for this pending INVITE transaction
    public void cancel() throws IOException, DsException {
        ClientTransaction ct;
        synchronized (this) {
            if (!invite) {
                throw new DsException("only an INVITE can be cancelled");
            }
            if (done) {
                return;
            }
            ct = current;
        }
        if (ct == null) {
            throw new DsException("the INVITE was not sent");
        }
        tm.sendCancel(ct);
    }

    /** A failure to reach the peer (refused, unresolvable) ends in icmpError; a request jain-sip refuses throws. */
    private void send(Request r) throws DsException {
        ClientTransaction ct = null;
        try {
            ct = tm.newClientTransaction(r, this, retries);
            synchronized (this) {
                current = ct;
                retransmits = 0;
            }
            ct.sendRequest();
        } catch (SipException e) {
            if (ct == null && !DsSipTransactionManager.isTransportFailure(e)) {
                throw new DsException("cannot send " + r.getMethod() + ": " + e.getMessage(), e);
            }
            DsSipTransactionManager.LOG.debug("cannot send " + r.getMethod(), e);
            ClientTransaction failed = ct;
            synchronized (this) {
                current = failed;
            }
            tm.runAsync(() -> transportError(failed));
        }
    }

    /** Returns false for a response this transaction no longer takes (a stray one). */
    boolean response(ClientTransaction ct, Response r, DsSipResponse ds) {
        int code = r.getStatusCode();
        synchronized (this) {
            if (done || ct != current) {
                return false;
            }
        }
        if (code < 200) {
            callback.provisionalResponse(this, ds);
            return true;
        }
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && resendWithCredentials(ds)) {
            return true;
        }
        if (finish(ct)) {
            callback.finalResponse(this, ds);
        }
        return true;
    }

    void timeout(ClientTransaction ct, Timeout kind) {
        if (kind == Timeout.RETRANSMIT) {
            synchronized (this) {
                if (ct != current || ++retransmits <= retries) {
                    return;
                }
            }
            try {
                ct.terminate();
            } catch (ObjectInUseException e) {
                DsSipTransactionManager.LOG.debug("cannot terminate the transaction", e);
            }
        }
        if (finish(ct)) {
            callback.timeOut(this);
        }
    }

    void transportError(ClientTransaction ct) {
        if (finish(ct)) {
            callback.icmpError(this);
        }
    }

    private synchronized boolean finish(ClientTransaction ct) {
        if (done || ct != current) {
            return false;
        }
        done = true;
        return true;
    }

    private boolean resendWithCredentials(DsSipResponse challenge) {
        DsAnswerChallengeInterfaceFactory f = DsClientAuthManager.getFactory();
        if (f == null) {
            return false;
        }
        Request sent;
        DsSipRequest dsSent;
        synchronized (this) {
            sent = request;
            dsSent = dsRequest;
        }
        try {
            DsSipCredentialsInfo c = f.getInstanceForACall().answerChallenge(new DsSipChallengeInfo(challenge, dsSent), dsSent);
            if (c == null) {
                return false;
            }
            Request next = (Request) sent.clone();
            next.removeHeader(c.getHeaderName());
            next.addHeader(tm.headerFactory.createHeader(c.getHeaderName(), c.getHeaderValue()));
            CSeqHeader cseq = (CSeqHeader) next.getHeader(CSeqHeader.NAME);
            cseq.setSeqNumber(cseq.getSeqNumber() + 1);
            ((ViaHeader) next.getHeader(ViaHeader.NAME)).setBranch(tm.newBranch());
            DsSipRequest dsNext = (DsSipRequest) tm.toDs(next);
            synchronized (this) {
                request = next;
                dsRequest = dsNext;
            }
            send(next);
            return true;
        } catch (ParseException | InvalidArgumentException | DsException | RuntimeException e) {
            DsSipTransactionManager.LOG.debug("cannot answer the challenge", e);
            return false;
        }
    }
}
