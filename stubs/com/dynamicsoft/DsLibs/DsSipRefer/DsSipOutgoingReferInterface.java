// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipRefer;

import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;

/** Callbacks for the responses to an outgoing REFER. */
public interface DsSipOutgoingReferInterface {
    void accepted(DsSipOutgoingReferRequest request, DsSipSubscribeDialog dialog, DsSipSubscriber subscriber);

    void proceeding(DsSipOutgoingReferRequest request);

    void rejected(DsSipOutgoingReferRequest request);

    void timeOut(DsSipOutgoingReferRequest request);

    void transportError(DsSipOutgoingReferRequest request);
}
