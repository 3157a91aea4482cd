// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A SIP request: method, live Request-URI, headers and body. */
public abstract class DsSipRequest extends DsSipMessage {
    private final DsByteString method;
    private DsURI uri;

    DsSipRequest(String method) { this.method = new DsByteString(method); }

    /**
     * A new request to the To URI, with From, To, Call-ID, CSeq, Contact (if given), Max-Forwards: 70 and the body
     * (Content-Type only when given).
     */
    DsSipRequest(String method, DsSipFromHeader from, DsSipToHeader to, DsSipContactHeader contact, DsByteString callId,
            long cseq, DsByteString contentType, byte[] body) {
        this(method);
        uri = to.getURI().copy();
        addHeader(from);
        addHeader(to);
        addHeader(DsSipCallIdHeader.of(callId.toString()));
        addHeader(stringHeader(Headers.CSEQ, cseq + " " + method));
        if (contact != null) {
            addHeader(contact);
        }
        addHeader(stringHeader(Headers.MAX_FORWARDS, "70"));
        setBody(body, contentType);
    }

    /** A request object for a received method: the subclass for the method, or a generic request. */
    static DsSipRequest forMethod(String method) {
        switch (method) {
            case "INVITE": return new DsSipInviteMessage();
            case "ACK": return new DsSipAckMessage();
            case "BYE": return new DsSipByeMessage();
            case "CANCEL": return new DsSipCancelMessage();
            case "INFO": return new DsSipInfoMessage();
            case "NOTIFY": return new DsSipNotifyMessage();
            case "OPTIONS": return new DsSipOptionsMessage();
            case "REFER": return new DsSipReferMessage();
            case "REGISTER": return new DsSipRegisterMessage();
            case "SUBSCRIBE": return new DsSipSubscribeMessage();
            default: return new GenericRequest(method);
        }
    }

    private static DsSipStringHeader stringHeader(int id, String value) {
        DsSipStringHeader h = new DsSipStringHeader(Headers.nameOf(id));
        h.setValue(value);
        return h;
    }

    public DsByteString getMethod() { return method; }

    /** The Request-URI, live. */
    public DsURI getURI() { return uri; }

    public void setURI(DsURI uri) { this.uri = uri; }

    /** The top Via, or null. */
    public DsSipViaHeader getViaHeaderValidate() { return (DsSipViaHeader) first(Headers.VIA); }

    /**
     * Makes the request re-sendable as a new transaction: removes the Via headers (the transaction layer adds a new one
     * with a new branch) and increments the CSeq number. The flag is accepted for compatibility; both are always done.
     */
    public void reinitialize(boolean reset) {
        removeHeaders(Headers.VIA);
        updateHeader(stringHeader(Headers.CSEQ, (getCSeqNumber() + 1) + " " + method));
    }

    @Override
    public boolean isRequest() { return true; }

    @Override
    String startLine() { return method + " " + uri + " SIP/2.0"; }

    /** A request whose method has no class of its own (UPDATE, MESSAGE, PRACK, ...). */
    private static final class GenericRequest extends DsSipRequest {
        GenericRequest(String method) { super(method); }
    }
}
