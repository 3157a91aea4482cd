// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.address.GenericURI;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.parser.URLParser;

import java.text.ParseException;

/** Any URI; sip: and sips: URIs are DsSipURL. Parsing is done by the jain-sip URL parser. */
public class DsURI {
    final GenericURI uri;

    DsURI(GenericURI uri) { this.uri = uri; }

    public static DsURI constructFrom(DsByteString uri) throws DsSipParserException {
        return wrap(parse(uri.toString()));
    }

    static DsURI wrap(GenericURI uri) { return uri instanceof SipUri ? new DsSipURL((SipUri) uri) : new DsURI(uri); }

    static GenericURI parse(String text) throws DsSipParserException {
        try {
            return new URLParser(text.trim()).parse();
        } catch (ParseException | RuntimeException e) {
            throw new DsSipParserException("bad URI: " + text, e);
        }
    }

    public boolean isSipURL() { return false; }

    /** The scheme ("sip", "tel", "urn", ...). */
    public DsByteString getName() { return new DsByteString(uri.getScheme()); }

    DsURI copy() { return wrap((GenericURI) uri.clone()); }

    @Override
    public String toString() { return uri.encode(); }
}
