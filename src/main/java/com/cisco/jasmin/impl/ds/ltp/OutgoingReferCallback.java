/*
 * Adapts the SIP library's outgoing REFER callbacks to a LocalTerminationPointImpl, calling one of
 * its three handlers for each event. Accepted and proceeding map to their own handlers; rejection,
 * timeout and transport error all go to processReferRejected, so the handler cannot tell those
 * three outcomes apart.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipOutgoingReferInterface;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipOutgoingReferRequest;

/**
 * Passes outgoing REFER results to the local termination point.
 */
public class OutgoingReferCallback implements DsSipOutgoingReferInterface {
    
    private final LocalTerminationPointImpl ltp;

    /**
     * Blocks construction without a target, so ltp is never null once an instance exists.
     */
    protected OutgoingReferCallback() {
        throw new IllegalStateException("invalid constructor");
    }
    
    public OutgoingReferCallback(LocalTerminationPointImpl ltp) {
        if (ltp == null) {
            throw new NullPointerException("illegal null ltp");
        }
        this.ltp = ltp;
    }
    
    /**
     * Only the REFER request reaches ltp; the subscribe dialog and subscriber handed in here are
     * dropped.
     */
    public void accepted(DsSipOutgoingReferRequest objOutRefer,
        DsSipSubscribeDialog objSubscribeDialog, DsSipSubscriber objSubscriber) {
        ltp.processReferAccepted(objOutRefer);
    }

    public void proceeding(DsSipOutgoingReferRequest objOutRefer) {
        ltp.processReferProceeding(objOutRefer);
    }
    
    public void rejected(DsSipOutgoingReferRequest objOutRefer) {
        ltp.processReferRejected(objOutRefer);
    }

    public void timeOut(DsSipOutgoingReferRequest objOutRefer) {
        ltp.processReferRejected(objOutRefer);
    }

    public void transportError(DsSipOutgoingReferRequest objOutRefer) {
        ltp.processReferRejected(objOutRefer);
    }

}
