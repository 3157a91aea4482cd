// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A SUBSCRIBE request. */
public class DsSipSubscribeMessage extends DsSipRequest {
    DsSipSubscribeMessage() { super("SUBSCRIBE"); }

    /** A new SUBSCRIBE to the To URI; contact, contentType and body may be null. */
    public DsSipSubscribeMessage(DsSipFromHeader from, DsSipToHeader to, DsSipContactHeader contact,
            DsByteString callId, long cseq, DsByteString contentType, byte[] body) {
        super("SUBSCRIBE", from, to, contact, callId, cseq, contentType, body);
    }
}
