// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsRegistration;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRegisterMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.header.Expires;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.header.Via;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.parser.StringMsgParser;
import org.apache.log4j.Logger;

import javax.sip.InvalidArgumentException;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One registration: sends the REGISTER built from the live message (CSeq above every one sent before, the same From tag,
 * a new branch) and, with auto refresh, registers again before the binding expires after each 2xx.
 */
public class DsSipRegistration {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsRegistration");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DsSipRegistration-timer");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DEFAULT_EXPIRES = 3600;

    private final DsSipRegistrationInterface cb;
    private final Object lock = new Object();
    private volatile DsSipRegisterMessage message;
    private long cseq;
    private String fromTag;
    private boolean autoRefresh;
    private ScheduledFuture<?> refreshTask;

    public DsSipRegistration(DsSipRegisterMessage msg, DsSipRegistrationInterface cb) {
        this.message = msg;
        this.cb = cb;
        this.cseq = msg.getCSeqNumber() - 1;
    }

    public void send(boolean autoRefresh) throws IOException, DsException {
        synchronized (lock) {
            this.autoRefresh = autoRefresh;
            cancelTask();
        }
        transmit();
    }

    public void send() throws IOException, DsException {
        send(false);
    }

    public void stopAutoRefresh() {
        synchronized (lock) {
            autoRefresh = false;
            cancelTask();
        }
    }

    /** Sets expires=0 on the given Contact (null: on every Contact) and Expires: 0 in the live message. */
    public void removeRegistrationsFor(String contact) throws DsSipParserException {
        SIPMessage m = parse(message);
        try {
            for (Iterator<SIPHeader> it = m.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
                ContactHeader c = (ContactHeader) it.next();
                if (contact == null || c.getAddress().getURI().toString().equals(contact)) {
                    c.setExpires(0);
                }
            }
            Expires e = new Expires();
            e.setExpires(0);
            m.setHeader(e);
        } catch (InvalidArgumentException e) {
            throw new DsSipParserException("cannot clear the Contacts of " + message.getCallId(), e);
        }
        message = (DsSipRegisterMessage) toDs(m);
    }

    /** The live REGISTER, from which every send is built. */
    public DsSipRegisterMessage getRegisterMessage() {
        return message;
    }

    private void transmit() throws IOException, DsException {
        SIPRequest r = (SIPRequest) parse(message);
        try {
            synchronized (lock) {
                cseq = Math.max(cseq + 1, r.getCSeq().getSeqNumber());
                r.getCSeq().setSeqNumber(cseq);
                if (r.getFromTag() != null) {
                    fromTag = r.getFromTag();
                } else {
                    if (fromTag == null) {
                        fromTag = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                    }
                    r.getFromHeader().setTag(fromTag);
                }
            }
            Via via = r.getTopmostVia();
            if (via != null) {
                via.removeParameter(Via.BRANCH);
            }
        } catch (ParseException | InvalidArgumentException e) {
            throw new DsSipParserException("cannot build the REGISTER " + message.getCallId(), e);
        }
        r.removeHeader(AuthorizationHeader.NAME);
        r.removeHeader(ProxyAuthorizationHeader.NAME);
        DsSipTransactionManager.getTransactionManager().createClientTransaction((DsSipRequest) toDs(r), new Callback(), null)
                .start();
    }

    private void cancelTask() {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    private void runRefresh() {
        synchronized (lock) {
            if (!autoRefresh) {
                return;
            }
        }
        try {
            transmit();
        } catch (Exception e) {
            LOG.debug("cannot refresh the registration " + message.getCallId(), e);
            cb.onTimeOut(null);
        }
    }

    /** The binding's lifetime: our Contact's expires in the 2xx, else its Expires, else the request's, else an hour. */
    private static long expires(SIPMessage response, SIPMessage request) {
        for (Iterator<SIPHeader> it = response.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
            ContactHeader c = (ContactHeader) it.next();
            if (c.getExpires() >= 0 && isOurs(c.getAddress().getURI(), request)) {
                return c.getExpires();
            }
        }
        ExpiresHeader e = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        if (e != null) {
            return e.getExpires();
        }
        ContactHeader c = (ContactHeader) request.getHeader(ContactHeader.NAME);
        if (c != null && c.getExpires() >= 0) {
            return c.getExpires();
        }
        e = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        return e != null ? e.getExpires() : DEFAULT_EXPIRES;
    }

    private static boolean isOurs(URI uri, SIPMessage request) {
        for (Iterator<SIPHeader> it = request.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
            URI ours = ((ContactHeader) it.next()).getAddress().getURI();
            if (uri instanceof SipURI a && ours instanceof SipURI b ? a.getHost().equalsIgnoreCase(b.getHost())
                    && a.getPort() == b.getPort() && String.valueOf(a.getUser()).equals(String.valueOf(b.getUser()))
                    : uri.toString().equals(ours.toString())) {
                return true;
            }
        }
        return false;
    }

    private static SIPMessage parse(DsSipMessage m) throws DsSipParserException {
        try {
            return new StringMsgParser().parseSIPMessage(m.toString().getBytes(StandardCharsets.ISO_8859_1), true, false, null);
        } catch (Exception e) {
            throw new DsSipParserException("cannot parse " + m, e);
        }
    }

    private static DsSipMessage toDs(SIPMessage m) throws DsSipParserException {
        return DsSipMessage.createMessage(m.encode().getBytes(StandardCharsets.ISO_8859_1));
    }

    private final class Callback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response) {
        }

        @Override
        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            DsSipRequest sent = ct.getRequest();
            synchronized (lock) {
                cseq = Math.max(cseq, sent.getCSeqNumber());
                if (autoRefresh && response.getResponseClass() == 2) {
                    try {
                        long expires = expires(parse(response), parse(sent));
                        cancelTask();
                        if (expires > 0) {
                            refreshTask = TIMER.schedule(DsSipRegistration.this::runRefresh, refreshDelay(expires),
                                    TimeUnit.MILLISECONDS);
                        }
                    } catch (DsSipParserException e) {
                        LOG.debug("no refresh for an unparsable 2xx", e);
                    }
                }
            }
            cb.onFinalResponse(ct, response);
        }

        @Override
        public void timeOut(DsSipClientTransaction ct) {
            cb.onTimeOut(ct);
        }

        @Override
        public void icmpError(DsSipClientTransaction ct) {
            cb.onTimeOut(ct);
        }
    }

    /** Milliseconds until the refresh of a binding that expires in the given seconds: 32 s early, at most half-way. */
    private static long refreshDelay(long expires) {
        return Math.max(500, expires * 1000 - Math.min(expires * 500, 32000));
    }
}
