// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipLlApi;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.Utils;

import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContactHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import java.io.IOException;
import java.text.ParseException;

/**
 * A received request and its jain-sip server transaction (none for an ACK: its sendResponse does nothing). All responses
 * but 100 carry the same To tag (the request's, else the first one sent, else a new one); a 2xx to an INVITE gets the
 * local Contact if it has none, and may be sent again.
 */
public class DsSipServerTransaction extends DsSipTransaction {
    private final DsSipTransactionManager tm;
    private final ServerTransaction st;
    private final Request request;
    private final DsSipRequest dsRequest;
    private final boolean invite;
    private String toTag;
    private boolean finalSent;

    DsSipServerTransaction(DsSipTransactionManager tm, ServerTransaction st, Request request, DsSipRequest dsRequest) {
        this.tm = tm;
        this.st = st;
        this.request = request;
        this.dsRequest = dsRequest;
        this.invite = Request.INVITE.equals(request.getMethod());
    }

    public DsSipRequest getRequest() {
        return dsRequest;
    }

    public void sendResponse(DsSipResponse response) throws IOException, DsException {
        send((Response) tm.toJain(response));
    }

    public void sendResponse(int code) throws IOException, DsException {
        try {
            send(tm.messageFactory.createResponse(code, request));
        } catch (ParseException e) {
            throw new DsException("cannot build the response " + code, e);
        }
    }

    void send(Response r) throws IOException, DsException {
        if (st == null) {
            return;
        }
        int code = r.getStatusCode();
        boolean again;
        try {
            synchronized (this) {
                ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
                if (code > 100 && to != null) {
                    if (toTag == null) {
                        String requestTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
                        toTag = requestTag != null ? requestTag : to.getTag() != null ? to.getTag() : Utils.getInstance().generateTag();
                    }
                    if (!toTag.equals(to.getTag())) {
                        to.setTag(toTag);
                    }
                }
                if (code / 100 == 2 && invite && r.getHeader(ContactHeader.NAME) == null) {
                    r.setHeader(tm.localContact(((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport()));
                }
                again = finalSent;
                finalSent |= code >= 200;
            }
            if (again && code / 100 == 2 && invite) {
                tm.sendStatelessResponse(st, r);
            } else {
                st.sendResponse(r);
            }
        } catch (ParseException | InvalidArgumentException e) {
            throw new DsException("cannot send the response " + code, e);
        } catch (SipException e) {
            throw DsSipTransactionManager.failure("cannot send the response " + code, e);
        }
    }
}
