// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.header.Expires;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.parser.StringMsgParser;
import org.apache.log4j.Logger;

import javax.sip.InvalidArgumentException;
import javax.sip.header.RouteHeader;
import javax.sip.header.SubscriptionStateHeader;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One subscription: either a SUBSCRIBE of our own (line subscriptions), refreshed before it expires, or a usage inside an
 * INVITE dialog (DTMF telephone-event, the implicit REFER subscription), which sends nothing.
 */
public class DsSipSubscriber {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipEvents");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DsSipSubscriber-timer");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean defaultAutoRefresh;
    private static volatile boolean defaultRespond;

    private final DsSipSubscriberInterface cb;
    private final String callId;
    private final String localTag;
    private final String eventPackage;
    /** The SUBSCRIBE as first sent; null for a usage inside an INVITE dialog. */
    private final SIPRequest base;
    /** The Expires the SUBSCRIBE asks for, -1 if it has none. */
    private final long interval;
    private final Object lock = new Object();
    private volatile boolean autoRefresh = defaultAutoRefresh;
    private volatile boolean respond = defaultRespond;
    private long cseq;
    private String remoteTag;
    private String remoteTarget;
    private List<String> routes = List.of();
    private ScheduledFuture<?> refreshTask;
    private boolean removed;

    DsSipSubscriber(DsSipSubscriberInterface cb, String callId, String localTag, String eventPackage, SIPRequest base) {
        this.cb = cb;
        this.callId = callId;
        this.localTag = localTag;
        this.eventPackage = eventPackage;
        this.base = base;
        this.interval = base == null ? -1 : SipText.expires(base);
        this.cseq = base == null ? 0 : base.getCSeq().getSeqNumber();
    }

    public static void setDefaultAutoRefresh(boolean autoRefresh) {
        defaultAutoRefresh = autoRefresh;
    }

    public static void setDefaultRespondToNotifications(boolean respond) {
        defaultRespond = respond;
    }

    /** True: the stack answers each NOTIFY with 200 before the callback, and the application does not. */
    public boolean getRespondToNotifications() {
        return respond;
    }

    public void setRespondToNotifications(boolean respond) {
        this.respond = respond;
    }

    public boolean getAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        if (!autoRefresh) {
            cancelTask();
        }
    }

    public void cancelRefresh() {
        setAutoRefresh(false);
    }

    /** Sends a refresh SUBSCRIBE now; a usage inside an INVITE dialog has none to send. */
    public void refresh() throws IOException, DsException {
        if (base != null) {
            send(interval);
        }
    }

    /** A SUBSCRIBE of our own is ended with Expires: 0 (the final NOTIFY removes it); a usage is only removed. */
    public void terminate() throws DsSipDialogException {
        cancelRefresh();
        if (base == null) {
            remove();
            return;
        }
        try {
            send(0);
        } catch (IOException | DsException e) {
            remove();
            throw new DsSipDialogException("cannot terminate the subscription " + callId, e);
        }
        TIMER.schedule(this::remove, 32, TimeUnit.SECONDS);
    }

    public DsSipResponse createResponse(int code, DsSipNotifyMessage notify) {
        return new DsSipResponse(code, notify, null, null);
    }

    boolean matches(String callId, String toTag, String pkg) {
        return this.callId.equals(callId) && localTag.equals(toTag) && (pkg == null || eventPackage.equalsIgnoreCase(pkg));
    }

    void notified(DsSipServerTransaction txn, SIPRequest notify) {
        SubscriptionStateHeader ss = (SubscriptionStateHeader) notify.getHeader(SubscriptionStateHeader.NAME);
        String state = ss == null ? SubscriptionStateHeader.ACTIVE : ss.getState();
        synchronized (lock) {
            if (remoteTag == null) {
                remoteTag = notify.getFromTag();
                routes = SipText.routes(notify, false);
            }
            String target = SipText.contactUri(notify);
            if (target != null) {
                remoteTarget = target;
            }
        }
        if (respond) {
            try {
                txn.sendResponse(200);
            } catch (Exception e) {
                LOG.debug("cannot answer the NOTIFY of " + callId, e);
            }
        }
        if (SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(state)) {
            remove();
            String reason = ss.getReasonCode();
            cb.terminated(this, txn, reason == null ? null : new DsByteString(reason), ss.getRetryAfter());
        } else {
            cb.notified(this, txn, new DsByteString(state), ss == null ? -1 : ss.getExpires());
        }
    }

    /** A 2xx to a SUBSCRIBE we sent: takes the dialog from it (unless a NOTIFY came first) and schedules the refresh. */
    void accepted(DsSipClientTransaction ct, DsSipResponse response) {
        sent(ct);
        long expires = interval;
        try {
            SIPMessage r = SipText.parse(response);
            synchronized (lock) {
                if (remoteTag == null) {
                    remoteTag = r.getToTag();
                    routes = SipText.routes(r, true);
                }
                String target = SipText.contactUri(r);
                if (target != null) {
                    remoteTarget = target;
                }
            }
            if (SipText.expires(r) >= 0) {
                expires = SipText.expires(r);
            }
        } catch (DsSipParserException e) {
            LOG.debug("unparsable 2xx to SUBSCRIBE", e);
        }
        synchronized (lock) {
            cancelTask();
            if (autoRefresh && !removed && expires > 0) {
                refreshTask = TIMER.schedule(this::runRefresh, SipText.refreshDelay(expires), TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Takes the CSeq a transaction really used (digest auth resends with a higher one). */
    void sent(DsSipClientTransaction ct) {
        synchronized (lock) {
            cseq = Math.max(cseq, ct.getRequest().getCSeqNumber());
        }
    }

    void remove() {
        synchronized (lock) {
            removed = true;
            cancelTask();
        }
        DsSipSubscriptionManager.remove(this);
    }

    private void cancelTask() {
        synchronized (lock) {
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
        }
    }

    private void runRefresh() {
        if (!autoRefresh) {
            return;
        }
        try {
            refresh();
        } catch (Exception e) {
            LOG.debug("cannot refresh the subscription " + callId, e);
            cb.transportError(this);
        }
    }

    /** An in-dialog SUBSCRIBE: next CSeq, the remote tag, target and route set, the given Expires (-1: none). */
    private void send(long expires) throws IOException, DsException {
        SIPRequest r = (SIPRequest) base.clone();
        try {
            synchronized (lock) {
                r.getCSeq().setSeqNumber(++cseq);
                if (remoteTag != null) {
                    r.getTo().setTag(remoteTag);
                }
                if (remoteTarget != null) {
                    r.setRequestURI(new StringMsgParser().parseUrl(remoteTarget));
                }
                r.removeHeader(RouteHeader.NAME);
                for (String route : routes) {
                    r.addHeader(StringMsgParser.parseSIPHeader(RouteHeader.NAME + ": " + route));
                }
            }
            if (expires >= 0) {
                Expires e = new Expires();
                e.setExpires((int) expires);
                r.setHeader(e);
            }
        } catch (ParseException | InvalidArgumentException e) {
            throw new DsSipParserException("cannot build the SUBSCRIBE for " + callId, e);
        }
        DsSipTransactionManager.getTransactionManager().createClientTransaction(SipText.toDs(r), new Callback(expires), null)
                .start();
    }

    /** Results of the SUBSCRIBEs this subscriber sends itself (refresh, terminate). */
    private final class Callback implements DsSipClientTransactionInterface {
        private final long expires;

        Callback(long expires) {
            this.expires = expires;
        }

        @Override
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            cb.provisionalResponse(DsSipSubscriber.this, response);
        }

        @Override
        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            if (response.getResponseClass() == 2 && expires != 0) {
                accepted(ct, response);
            } else {
                sent(ct);
                if ((expires == 0 && response.getResponseClass() != 2) || response.getStatusCode() == 481) {
                    remove();
                } else {
                    cancelTask();
                }
            }
            cb.finalResponse(DsSipSubscriber.this, response);
        }

        @Override
        public void timeOut(DsSipClientTransaction ct) {
            failed();
            cb.timeOut(DsSipSubscriber.this);
        }

        @Override
        public void icmpError(DsSipClientTransaction ct) {
            failed();
            cb.transportError(DsSipSubscriber.this);
        }

        private void failed() {
            if (expires == 0) {
                remove();
            } else {
                cancelTask();
            }
        }
    }
}
