// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** Common part of the To and From headers. */
public abstract class DsSipToFromHeader extends AddressHeader {
    DsSipToFromHeader(DsSipNameAddress nameAddress) { super(nameAddress); }

    DsSipToFromHeader(String value) throws DsSipParserException { super(value); }

    /** The URI, live. */
    public DsURI getURI() { return nameAddress.getURI(); }

    /** The name-address, live. */
    public DsSipNameAddress getNameAddress() { return nameAddress; }

    /** The tag parameter, or null. */
    String getTag() { return param("tag"); }

    void setTag(String tag) { setParam("tag", tag); }
}
