// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.address.GenericURI;
import gov.nist.javax.sip.header.ExtensionHeaderList;
import gov.nist.javax.sip.header.SIPHeader;
import gov.nist.javax.sip.header.SIPHeaderList;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Turns wire bytes into our message model; the jain-sip message parser does the parsing. */
final class MessageParser {
    private static final Set<Integer> SEPARATE = Set.of(Headers.VIA, Headers.CONTACT, Headers.ROUTE,
            Headers.RECORD_ROUTE, Headers.WWW_AUTHENTICATE, Headers.PROXY_AUTHENTICATE, Headers.AUTHORIZATION,
            Headers.PROXY_AUTHORIZATION);

    private MessageParser() { }

    static DsSipMessage parse(byte[] wire) throws DsSipParserException {
        SIPMessage m;
        try {
            m = new StringMsgParser().parseSIPMessage(wire, true, false, null);
        } catch (ParseException | RuntimeException e) {
            throw new DsSipParserException("unparsable SIP message: " + e.getMessage(), e);
        }
        if (m == null) {
            throw new DsSipParserException("empty SIP message");
        }
        DsSipMessage msg;
        if (m instanceof SIPRequest r) {
            DsSipRequest req = DsSipRequest.forMethod(r.getMethod());
            req.setURI(DsURI.wrap((GenericURI) r.getRequestURI()));
            msg = req;
        } else {
            SIPResponse r = (SIPResponse) m;
            msg = new DsSipResponse(r.getStatusCode(), r.getReasonPhrase());
        }
        for (Iterator<SIPHeader> it = m.getHeaders(); it.hasNext(); ) {
            SIPHeader h = it.next();
            if (h instanceof SIPHeaderList<?> list) {
                List<String> values = new ArrayList<>();
                for (Object element : list) {
                    values.add(((SIPHeader) element).getHeaderValue().trim());
                }
                for (String value : oneHeaderPerElement(list) ? values : List.of(String.join(", ", values))) {
                    add(msg, h.getName(), value);
                }
            } else {
                add(msg, h.getName(), h.getHeaderValue().trim());
            }
        }
        msg.setRawBody(m.getRawContent());
        return msg;
    }

    /**
     * jain-sip collects repeated headers into one list. Unknown headers, and those whose elements stand alone (Via,
     * Contact, routes, auth), give one header each; token lists such as Allow or Supported are joined into one value.
     */
    private static boolean oneHeaderPerElement(SIPHeaderList<?> list) {
        return list instanceof ExtensionHeaderList || SEPARATE.contains(Headers.idOf(list.getName()));
    }

    private static void add(DsSipMessage msg, String name, String value) throws DsSipParserException {
        int id = Headers.idOf(name);
        if (id == Headers.CONTENT_LENGTH) {
            return;
        }
        for (String part : id == Headers.DIVERSION ? Headers.splitList(value) : new String[] {value}) {
            msg.headers.add(Headers.create(name, part));
        }
    }
}
