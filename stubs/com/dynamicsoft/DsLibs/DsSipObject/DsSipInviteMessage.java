// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A INVITE request. */
public class DsSipInviteMessage extends DsSipRequest {
    DsSipInviteMessage() { super("INVITE"); }

    /** A new INVITE to the To URI; contact, contentType and body may be null. */
    public DsSipInviteMessage(DsSipFromHeader from, DsSipToHeader to, DsSipContactHeader contact,
            DsByteString callId, long cseq, DsByteString contentType, byte[] body) {
        super("INVITE", from, to, contact, callId, cseq, contentType, body);
    }
}
