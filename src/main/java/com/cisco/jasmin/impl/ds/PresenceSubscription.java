package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.xml.LineStatusInfo;
import com.cisco.jasmin.impl.ds.xml.LineStatusProcessor;
import com.cisco.jasmin.impl.ds.xml.XMLUtil;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipEventPackage;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;

import javax.xml.parsers.DocumentBuilder;

/**
 * Presence Subscription
 */
public class PresenceSubscription extends AbstractSubscription {
    
    /**
     * content type
     */
    static final DsByteString TYPE = new DsByteString("application");
    
    /**
     * content sub-type
     */
    static final DsByteString SUB_TYPE = new DsByteString("pidf+xml+axl;ciscogw1");
    
    /**
     * expected content type of presence NOTIFY messages
     */
    static final DsByteString PRESENCE_CONTENT_TYPE = new DsByteString("application/pidf+xml");
    
    /**
     * presence event name
     */
    static final DsByteString DS_PRESENCE_EVENT_NAME = new DsByteString("presence");
    
    /**
     * event package for "presence" events,
     */
    static final DsSipEventPackage presenceEventPackage = DsSipEventPackage.add(DS_PRESENCE_EVENT_NAME, 120, 0, false, 
    (short) 2);    
    
    /**
     * CSeq of msg which last has been processed
     */
    private long lastProcessedCSeq = -1;
    
    /**
     * no-op ctor
     */
    protected PresenceSubscription() {
        throw new IllegalStateException("invalid constructor");
    }
    
    /**
     * Ctor 
     * @param line
     */
    PresenceSubscription(AbstractLine line) {
        // Presence subscriptions always go to the proxy host and port with the subscription
        // interval, never to the registrar.
        super(  line, 
                TYPE, SUB_TYPE,
                presenceEventPackage, 
                line.getConfiguration().getSubscriptionTimeInterval(), 
                line.getConfiguration().getProxyHost(), 
                line.getConfiguration().getProxyPort(), 
                line.getProviderImpl().getControlTransportType());
    }    
    
    //---------------------------------------------
    // methods below called by the AbstractSubscription and implements interface DsSipSubscriber
    //---------------------------------------------    
    
    /**
     * refresh for presence should reset the lastProcessedCSeq,
     * otherwise NOTIFY messages with a lower CSeq
     * will be ignored
     */
    void refresh() {
        if (Log.isEnabled(Log.DEBUG3)) {
            Log.debug3("Refresh -- Presence Subscription for " + line);
        }
        // After a reset to -1, any non-negative CSeq is accepted next. For example, CSeq 1 is
        // processed after a refresh even if 40 was the last one.
        lastProcessedCSeq = -1;
    }
    
    /** 
     * callback: NOTIFY received
     * @param state 
     * @param expires 
     */ 
    public void notified(DsSipSubscriber subscriber, DsSipServerTransaction notifyTxn, DsByteString state, long expires) {
       	// processAccepted() runs for every NOTIFY, before the body is looked at.
       	processAccepted(subscriber);
        DsSipRequest notify = notifyTxn.getRequest();
        DsByteString dsBody = notify.getBody();
        if (Log.isEnabled(Log.DEBUG3)) {
            Log.debug3("Presence Subscription notified for " + line + ", body=[" + dsBody + "], cSeq=" + notify.getCSeqNumber());
        }
        // 200 is sent before the body is checked, so a malformed NOTIFY is still acknowledged and
        // only logged.
        SipUtil.sendResponseToNotify(subscriber, notifyTxn, 200);
        processNotified(notify);
    }

    private void processNotified(DsSipRequest msg) {
        //process the 'Body' field
        DsByteString dsContentType = msg.getContentType();
        if (dsContentType == null) {
            Log.log("SUBSCRIPTION_MESSAGE_ERROR", new Object[] {"presence", "dsContentType == null", msg, new Long(lastProcessedCSeq)});
            return;
        }
        // The match against "application/pidf+xml" ignores case, as media types do. This differs
        // from the TYPE and SUB_TYPE used when subscribing.
        if (!PRESENCE_CONTENT_TYPE.equalsIgnoreCase(dsContentType)) {
            Log.log("SUBSCRIPTION_MESSAGE_ERROR", new Object[] {"presence", "invalid ContentType=" + dsContentType + ", expected " + PRESENCE_CONTENT_TYPE, msg, new Long(lastProcessedCSeq)});
            return;
        }
        
        DsByteString dsBody = msg.getBody();
        
        if (dsBody == null) {
            Log.log("SUBSCRIPTION_MESSAGE_ERROR", new Object[] {"presence", "dsBody == null", msg, new Long(lastProcessedCSeq)});
            return;
        }
        
        try {
            DocumentBuilder parser = XMLUtil.getXMLParser();
            LineStatusInfo lsi = LineStatusProcessor.getLineStatusInfo(parser, dsBody.toString());
            if (lsi == null) {
                Log.log("SUBSCRIPTION_MESSAGE_ERROR", new Object[] {"presence", "invalid message body", msg, new Long(lastProcessedCSeq)});
                return;
            }
            long cSeq = msg.getCSeqNumber();
            lsi.setCSeq(cSeq);
            if (Log.isEnabled(Log.DEBUG3)) {
                Log.debug3(line + " process " + lsi);    
            }
            // The check and the update happen under one lock, so two NOTIFYs with the same CSeq
            // cannot both pass. With a last CSeq of 7, CSeq 8 is processed and 7 is ignored. The
            // CSeq is recorded even while inactive.
            synchronized(this) {
                if (cSeq > lastProcessedCSeq) {
                    //this == -1 on refresh            
                    //process new CSeq only
                    lastProcessedCSeq = cSeq;
                    if (active) {
                        //and only when active
                        line.onNotified(lsi);
                    }
                } else {
                    Log.log(line + " Ignore " + lsi + ", cSeq=" + cSeq + " because already processed lastCSeq=" + lastProcessedCSeq);
                }
            }
        } catch (Exception e) {
            // Parser errors and exceptions thrown by line.onNotified() both end up here and are
            // only logged.
            Log.log("XML_PROCESSING_ERROR", new Object[] {dsBody, e});
        }
        
    }
}
