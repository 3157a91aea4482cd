// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A OPTIONS request. */
public class DsSipOptionsMessage extends DsSipRequest {
    DsSipOptionsMessage() { super("OPTIONS"); }

    /** A new OPTIONS to the To URI; contact, contentType and body may be null. */
    public DsSipOptionsMessage(DsSipFromHeader from, DsSipToHeader to, DsSipContactHeader contact,
            DsByteString callId, long cseq, DsByteString contentType, byte[] body) {
        super("OPTIONS", from, to, contact, callId, cseq, contentType, body);
    }
}
