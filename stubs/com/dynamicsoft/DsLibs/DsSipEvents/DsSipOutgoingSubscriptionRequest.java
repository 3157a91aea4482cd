// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;

/** The initial SUBSCRIBE of an outgoing subscription; its subscriber takes NOTIFYs from the moment it is sent. */
public class DsSipOutgoingSubscriptionRequest {
    private final DsSipSubscribeMessage message;
    private final DsSipOutgoingSubscriptionInterface cb;
    private final DsSipSubscriberInterface subscriberCb;
    private final DsSipEventPackage eventPackage;
    private volatile DsSipRequest request;
    private volatile DsSipResponse finalResponse;
    private volatile DsSipSubscribeDialog dialog;

    private DsSipOutgoingSubscriptionRequest(DsSipSubscribeMessage message, DsSipOutgoingSubscriptionInterface cb,
            DsSipSubscriberInterface subscriberCb, DsSipEventPackage eventPackage) {
        this.message = message;
        this.cb = cb;
        this.subscriberCb = subscriberCb;
        this.eventPackage = eventPackage;
        this.request = message;
    }

    public static DsSipOutgoingSubscriptionRequest newInstance(DsSipSubscribeMessage m, DsSipOutgoingSubscriptionInterface o,
            DsSipSubscriberInterface s, DsSipEventPackage p) {
        return new DsSipOutgoingSubscriptionRequest(m, o, s, p);
    }

    /** Gives the From a tag if it has none, registers the subscriber, then sends the SUBSCRIBE. */
    public void start() throws IOException, DsException {
        SIPRequest r = (SIPRequest) SipText.parse(message);
        if (r.getFromTag() == null) {
            try {
                r.getFromHeader().setTag(SipText.newTag());
            } catch (ParseException e) {
                throw new DsException("cannot tag the From of " + r.getCallId().getCallId(), e);
            }
        }
        request = SipText.toDs(r);
        DsSipSubscriber sub = new DsSipSubscriber(subscriberCb, r.getCallId().getCallId(), r.getFromTag(),
                eventPackage.getName().toString(), r);
        dialog = new DsSipSubscribeDialog(sub);
        DsSipSubscriptionManager.add(sub);
        try {
            DsSipTransactionManager.getTransactionManager().createClientTransaction(request, new Callback(), null).start();
        } catch (IOException | DsException | RuntimeException e) {
            sub.remove();
            throw e;
        }
    }

    /** The SUBSCRIBE (with its From tag once started). */
    public DsSipRequest getRequest() {
        return request;
    }

    public DsSipResponse getFinalResponse() {
        return finalResponse;
    }

    private final class Callback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            cb.proceeding(DsSipOutgoingSubscriptionRequest.this);
        }

        @Override
        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            finalResponse = response;
            DsSipSubscriber sub = dialog.getSubscriber();
            if (response.getResponseClass() == 2) {
                sub.accepted(ct, response);
                cb.accepted(DsSipOutgoingSubscriptionRequest.this, dialog, sub);
            } else {
                sub.remove();
                cb.rejected(DsSipOutgoingSubscriptionRequest.this);
            }
        }

        @Override
        public void timeOut(DsSipClientTransaction ct) {
            dialog.getSubscriber().remove();
            cb.timeOut(DsSipOutgoingSubscriptionRequest.this);
        }

        @Override
        public void icmpError(DsSipClientTransaction ct) {
            dialog.getSubscriber().remove();
            cb.transportError(DsSipOutgoingSubscriptionRequest.this);
        }
    }
}
