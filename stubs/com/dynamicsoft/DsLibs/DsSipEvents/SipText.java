// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.parser.StringMsgParser;

import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.RecordRouteHeader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Reads and builds messages through jain-sip, crossing over as text. */
final class SipText {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SipText() {
    }

    static SIPMessage parse(DsSipMessage m) throws DsSipParserException {
        try {
            return new StringMsgParser().parseSIPMessage(m.toString().getBytes(StandardCharsets.ISO_8859_1), true, false, null);
        } catch (Exception e) {
            throw new DsSipParserException("cannot parse " + m, e);
        }
    }

    static DsSipRequest toDs(SIPRequest r) throws DsSipParserException {
        return (DsSipRequest) DsSipMessage.createMessage(r.encode().getBytes(StandardCharsets.ISO_8859_1));
    }

    static String newTag() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** The Expires header's value, else -1. */
    static long expires(SIPMessage m) {
        ExpiresHeader e = (ExpiresHeader) m.getHeader(ExpiresHeader.NAME);
        return e == null ? -1 : e.getExpires();
    }

    static String contactUri(SIPMessage m) {
        ContactHeader c = (ContactHeader) m.getHeader(ContactHeader.NAME);
        return c == null || c.getAddress() == null ? null : c.getAddress().getURI().toString();
    }

    /** The route set from the Record-Route headers: reversed when we sent the request the message answers. */
    static List<String> routes(SIPMessage m, boolean reverse) {
        List<String> routes = new ArrayList<>();
        for (Iterator<SIPHeader> it = m.getHeaders(RecordRouteHeader.NAME); it.hasNext(); ) {
            Address a = ((RecordRouteHeader) it.next()).getAddress();
            routes.add(a.toString());
        }
        if (reverse) {
            Collections.reverse(routes);
        }
        return routes;
    }

    /** Milliseconds until a refresh of something that expires in the given seconds: 32 s early, at most half-way. */
    static long refreshDelay(long expires) {
        return Math.max(500, expires * 1000 - Math.min(expires * 500, 32000));
    }
}
