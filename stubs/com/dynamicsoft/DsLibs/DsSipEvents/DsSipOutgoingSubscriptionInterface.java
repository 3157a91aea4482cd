// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

/** Callbacks for the initial SUBSCRIBE of an outgoing subscription. */
public interface DsSipOutgoingSubscriptionInterface {
    void accepted(DsSipOutgoingSubscriptionRequest request, DsSipSubscribeDialog dialog, DsSipSubscriber subscriber);

    void proceeding(DsSipOutgoingSubscriptionRequest request);

    void rejected(DsSipOutgoingSubscriptionRequest request);

    void timeOut(DsSipOutgoingSubscriptionRequest request);

    void transportError(DsSipOutgoingSubscriptionRequest request);
}
