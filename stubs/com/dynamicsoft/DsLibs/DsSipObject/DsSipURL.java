// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import gov.nist.javax.sip.address.SipUri;

import java.text.ParseException;

/** A live, mutable sip:/sips: URL over the jain-sip SipUri. */
public class DsSipURL extends DsURI {
    public DsSipURL(String url) throws DsSipParserException { super(parseSip(url)); }

    public DsSipURL(DsByteString url) throws DsSipParserException { this(url.toString()); }

    DsSipURL(SipUri uri) { super(uri); }

    private static SipUri parseSip(String url) throws DsSipParserException {
        if (parse(url) instanceof SipUri sip) {
            return sip;
        }
        throw new DsSipParserException("not a SIP URL: " + url);
    }

    private SipUri sip() { return (SipUri) uri; }

    @Override
    public boolean isSipURL() { return true; }

    /** The user part, or null. */
    public DsByteString getUser() {
        String user = sip().getUser();
        return user == null ? null : new DsByteString(user);
    }

    /** Sets or replaces a URI parameter. */
    public void setParameter(DsByteString name, DsByteString value) {
        try {
            sip().setParameter(name.toString(), value == null ? "" : value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad URI parameter " + name, e);
        }
    }

    /** Sets ";transport=" from a DsSipTransportType code (1 = udp, 2 = tcp). */
    public void setTransportParam(int transport) {
        String name = transport == DsSipTransportType.T_TCP.getAsInt() ? "tcp" : "udp";
        setParameter(new DsByteString("transport"), new DsByteString(name));
    }

    public void setPort(int port) { sip().setPort(port); }
}
