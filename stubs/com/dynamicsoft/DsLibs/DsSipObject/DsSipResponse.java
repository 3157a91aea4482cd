// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.util.Map;
import java.util.UUID;

/** A SIP response. */
public class DsSipResponse extends DsSipMessage {
    private static final Map<Integer, String> REASONS = Map.ofEntries(
            Map.entry(100, "Trying"), Map.entry(180, "Ringing"), Map.entry(181, "Call Is Being Forwarded"),
            Map.entry(182, "Queued"), Map.entry(183, "Session Progress"), Map.entry(200, "OK"),
            Map.entry(202, "Accepted"), Map.entry(300, "Multiple Choices"), Map.entry(301, "Moved Permanently"),
            Map.entry(302, "Moved Temporarily"), Map.entry(305, "Use Proxy"), Map.entry(380, "Alternative Service"),
            Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"), Map.entry(402, "Payment Required"),
            Map.entry(403, "Forbidden"), Map.entry(404, "Not Found"), Map.entry(405, "Method Not Allowed"),
            Map.entry(406, "Not Acceptable"), Map.entry(407, "Proxy Authentication Required"),
            Map.entry(408, "Request Timeout"), Map.entry(410, "Gone"), Map.entry(413, "Request Entity Too Large"),
            Map.entry(414, "Request-URI Too Long"), Map.entry(415, "Unsupported Media Type"),
            Map.entry(416, "Unsupported URI Scheme"), Map.entry(420, "Bad Extension"),
            Map.entry(421, "Extension Required"), Map.entry(422, "Session Interval Too Small"),
            Map.entry(423, "Interval Too Brief"), Map.entry(480, "Temporarily Unavailable"),
            Map.entry(481, "Call/Transaction Does Not Exist"), Map.entry(482, "Loop Detected"),
            Map.entry(483, "Too Many Hops"), Map.entry(484, "Address Incomplete"), Map.entry(485, "Ambiguous"),
            Map.entry(486, "Busy Here"), Map.entry(487, "Request Terminated"), Map.entry(488, "Not Acceptable Here"),
            Map.entry(489, "Bad Event"), Map.entry(491, "Request Pending"), Map.entry(493, "Undecipherable"),
            Map.entry(500, "Server Internal Error"), Map.entry(501, "Not Implemented"), Map.entry(502, "Bad Gateway"),
            Map.entry(503, "Service Unavailable"), Map.entry(504, "Server Time-out"),
            Map.entry(505, "Version Not Supported"), Map.entry(513, "Message Too Large"),
            Map.entry(600, "Busy Everywhere"), Map.entry(603, "Decline"), Map.entry(604, "Does Not Exist Anywhere"),
            Map.entry(606, "Not Acceptable"));

    private final int statusCode;
    private final DsByteString reasonPhrase;

    DsSipResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = new DsByteString(reasonPhrase == null ? "" : reasonPhrase);
    }

    /**
     * A response to the request, with its Via, From, To (a tag added for codes above 100 if missing), Call-ID and
     * CSeq, and the default reason phrase. body and contentType may be null.
     */
    public DsSipResponse(int statusCode, DsSipRequest request, byte[] body, DsByteString contentType) {
        this(statusCode, REASONS.getOrDefault(statusCode, defaultReason(statusCode)));
        for (DsSipHeader h : request.headers) {
            int id = h.getHeaderID();
            if (id == Headers.VIA || id == Headers.FROM || id == Headers.CALL_ID || id == Headers.CSEQ) {
                headers.add(h.copy());
            } else if (id == Headers.TO) {
                DsSipToHeader to = (DsSipToHeader) h.copy();
                if (statusCode > 100 && to.getTag() == null) {
                    to.setTag(UUID.randomUUID().toString().substring(0, 8));
                }
                headers.add(to);
            }
        }
        if (body != null) {
            setBody(body, contentType);
        }
    }

    private static String defaultReason(int code) {
        switch (code / 100) {
            case 1: return "Trying";
            case 2: return "OK";
            case 3: return "Redirection";
            case 4: return "Client Error";
            case 5: return "Server Error";
            default: return "Global Failure";
        }
    }

    public int getStatusCode() { return statusCode; }

    public DsByteString getReasonPhrase() { return reasonPhrase; }

    /** The status class: code / 100. */
    public int getResponseClass() { return statusCode / 100; }

    @Override
    public boolean isRequest() { return false; }

    @Override
    String startLine() { return "SIP/2.0 " + statusCode + " " + reasonPhrase; }
}
