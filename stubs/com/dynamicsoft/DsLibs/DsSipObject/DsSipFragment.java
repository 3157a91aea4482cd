// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** A message/sipfrag body (RFC 3420): a start line, optionally followed by headers. */
public class DsSipFragment {
    private final DsSipMessage message;

    private DsSipFragment(DsSipMessage message) { this.message = message; }

    /** Parses the fragment, e.g. "SIP/2.0 200 OK". */
    public static DsSipFragment createFragment(DsByteString body) throws DsSipParserException {
        String text = body.toString().trim();
        if (text.isEmpty()) {
            throw new DsSipParserException("empty sipfrag");
        }
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        return new DsSipFragment(MessageParser.parse(Headers.bytes(head + "\r\n\r\n")));
    }

    /** The status code of a response fragment, 0 for a request fragment. */
    public int getStatusCode() { return message instanceof DsSipResponse r ? r.getStatusCode() : 0; }

    /** The reason phrase of a response fragment, or null. */
    public DsByteString getReasonPhrase() { return message instanceof DsSipResponse r ? r.getReasonPhrase() : null; }

    @Override
    public String toString() {
        String text = message.toString();
        return text.substring(0, text.indexOf("Content-Length: "));
    }
}
