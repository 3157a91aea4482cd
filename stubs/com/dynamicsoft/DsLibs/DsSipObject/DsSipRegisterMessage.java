// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A REGISTER request. */
public class DsSipRegisterMessage extends DsSipRequest {
    DsSipRegisterMessage() { super("REGISTER"); }

    /** A new REGISTER to the To URI; contact, contentType and body may be null. */
    public DsSipRegisterMessage(DsSipFromHeader from, DsSipToHeader to, DsSipContactHeader contact,
            DsByteString callId, long cseq, DsByteString contentType, byte[] body) {
        super("REGISTER", from, to, contact, callId, cseq, contentType, body);
    }
}
