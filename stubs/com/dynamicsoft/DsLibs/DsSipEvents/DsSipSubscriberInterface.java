// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Callbacks of a subscriber: NOTIFYs received and the responses to the SUBSCRIBEs it sends (refresh, terminate). */
public interface DsSipSubscriberInterface {
    void notified(DsSipSubscriber subscriber, DsSipServerTransaction notifyTxn, DsByteString subscriptionState, long expires);

    void terminated(DsSipSubscriber subscriber, DsSipServerTransaction notifyTxn, DsByteString reason, long retryAfter);

    void provisionalResponse(DsSipSubscriber subscriber, DsSipResponse response);

    void finalResponse(DsSipSubscriber subscriber, DsSipResponse response);

    void timeOut(DsSipSubscriber subscriber);

    void transportError(DsSipSubscriber subscriber);
}
