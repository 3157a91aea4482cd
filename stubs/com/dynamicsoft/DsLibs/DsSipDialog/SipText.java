// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.ParametersHeader;
import gov.nist.javax.sip.header.RecordRoute;
import gov.nist.javax.sip.header.RecordRouteList;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.parser.StringMsgParser;
import org.apache.log4j.Logger;

import javax.sip.header.Header;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads and builds the header details of messages through jain-sip, as text both ways. */
final class SipText {
    static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipDialog");
    private static final SecureRandom RANDOM = new SecureRandom();

    private SipText() {
    }

    static SIPMessage parse(DsSipMessage m) throws DsSipDialogException {
        try {
            return new StringMsgParser().parseSIPMessage(m.toString().getBytes(StandardCharsets.ISO_8859_1), true, false, null);
        } catch (Exception e) {
            throw new DsSipDialogException("cannot read the message", e);
        }
    }

    static DsSipMessage toDs(String wire) throws DsSipDialogException {
        try {
            return DsSipMessage.createMessage(wire.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new DsSipDialogException("cannot build the message", e);
        }
    }

    /** A header value without its tag parameter, e.g. {@code "A" <sip:a@h>}. */
    static String withoutTag(Header h) {
        ParametersHeader p = (ParametersHeader) ((ParametersHeader) h).clone();
        p.removeParameter("tag");
        return p.getHeaderValue();
    }

    static String contactUri(SIPMessage m) {
        Contact c = m.getContactHeader();
        return c == null || c.getAddress() == null ? null : c.getAddress().getURI().toString();
    }

    static String contactValue(SIPMessage m) {
        Contact c = m.getContactHeader();
        return c == null ? null : c.getHeaderValue();
    }

    /** The route set from the Record-Route headers, reversed on the UAC side. */
    static List<String> routeSet(SIPMessage m, boolean reverse) {
        List<String> routes = new ArrayList<>();
        RecordRouteList rr = m.getRecordRouteHeaders();
        if (rr != null) {
            for (RecordRoute r : rr) {
                routes.add(r.getHeaderValue());
            }
        }
        if (reverse) {
            Collections.reverse(routes);
        }
        return routes;
    }

    /** Key of a server INVITE transaction, shared by its CANCEL: Call-ID and top Via branch. */
    static String txnKey(SIPRequest r) {
        return r.getCallId().getCallId() + ' ' + r.getTopmostVia().getBranch();
    }

    static String newTag() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
