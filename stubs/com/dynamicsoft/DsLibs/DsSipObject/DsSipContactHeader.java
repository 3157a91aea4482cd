// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** The Contact header (one contact). */
public class DsSipContactHeader extends AddressHeader {
    /** Parses "&lt;sip:...&gt;" or a bare "sip:host:port". */
    public DsSipContactHeader(byte[] value) throws DsSipParserException { this(new DsByteString(value)); }

    public DsSipContactHeader(DsByteString value) throws DsSipParserException { super(value.toString()); }

    /** The name-address, live. */
    public DsSipNameAddress getNameAddress() { return nameAddress; }

    public DsURI getURI() { return nameAddress.getURI(); }

    /** Sets the ";expires=" parameter. */
    public void setExpires(int seconds) { setParam("expires", Integer.toString(seconds)); }

    @Override
    public int getHeaderID() { return Headers.CONTACT; }
}
