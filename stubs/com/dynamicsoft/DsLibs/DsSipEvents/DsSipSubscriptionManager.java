// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogTable;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.message.SIPRequest;
import org.apache.log4j.Logger;

import javax.sip.header.EventHeader;
import javax.sip.message.Request;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Routes incoming NOTIFYs to the live subscribers (Call-ID, local tag, event package); answers SUBSCRIBEs 489/481. */
public class DsSipSubscriptionManager {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipEvents");
    private static final List<DsSipSubscriber> SUBSCRIBERS = new CopyOnWriteArrayList<>();
    private static DsSipSubscriptionManager instance;

    private DsSipSubscriptionManager(DsSipTransactionManager tm) {
        tm.setRequestInterface(this::request, Request.NOTIFY);
        tm.setRequestInterface(this::request, Request.SUBSCRIBE);
    }

    public static synchronized DsSipSubscriptionManager getInstance(DsSipTransactionManager tm) {
        if (instance == null) {
            instance = new DsSipSubscriptionManager(tm);
        }
        return instance;
    }

    /** Subscriptions are not INVITE dialogs and are not kept in a dialog table: always null. */
    public DsSipDialogTable getDialogs() {
        return null;
    }

    static void add(DsSipSubscriber s) {
        SUBSCRIBERS.add(s);
    }

    static void remove(DsSipSubscriber s) {
        SUBSCRIBERS.remove(s);
    }

    private void request(DsSipServerTransaction txn) {
        SIPRequest r;
        try {
            r = (SIPRequest) SipText.parse(txn.getRequest());
        } catch (DsSipParserException e) {
            LOG.debug("unparsable " + txn.getRequest().getMethod(), e);
            respond(txn, 400);
            return;
        }
        if (Request.SUBSCRIBE.equals(r.getMethod())) {
            respond(txn, r.getToTag() == null ? 489 : 481);
            return;
        }
        EventHeader ev = (EventHeader) r.getHeader(EventHeader.NAME);
        String callId = r.getCallId().getCallId();
        String toTag = r.getToTag();
        DsSipSubscriber match = null; // the newest matching subscriber wins
        for (DsSipSubscriber s : SUBSCRIBERS) {
            if (s.matches(callId, toTag, ev == null ? null : ev.getEventType())) {
                match = s;
            }
        }
        if (match != null) {
            match.notified(txn, r);
        } else {
            LOG.debug("NOTIFY matches no subscription: " + callId);
            respond(txn, 481);
        }
    }

    private static void respond(DsSipServerTransaction txn, int code) {
        try {
            txn.sendResponse(code);
        } catch (Exception e) {
            LOG.debug("cannot answer " + code, e);
        }
    }
}
