/*
 * Rejects every incoming REFER with a 406 response, after logging the request at debug level under
 * the unexpected-callback text.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipIncomingReferRequest;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipNewReferInterface;

/**
 * new REFER handler
 */
public class NewReferCallback implements DsSipNewReferInterface {    
    
    /**
     * no-op ctor
     */
    protected NewReferCallback() {
    }
    
    public void referred(DsSipIncomingReferRequest incomingReferRequest) {
        //unexpected event, reject it
        Log.debug("Mnemonics.UNEXPECTED_CALLBACK_ERROR - SIP NewReferCallback.referred()" + Log.LINE_SEPARATOR
                + incomingReferRequest.getRequest());
        // Any exception from building or sending the rejection is logged under STACK_ERROR and
        // does not propagate out of referred().
        try {
            incomingReferRequest.reject(incomingReferRequest.createResponse(406));
        } catch (Exception e) {
            Log.log("STACK_ERROR", new Object[]{e});
        }
    }    
}
