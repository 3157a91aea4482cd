// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;

/** The To header. */
public class DsSipToHeader extends DsSipToFromHeader {
    /** Parses "sip:dn@host", "&lt;sip:...&gt;;tag=.." and the like. */
    public DsSipToHeader(byte[] value) throws DsSipParserException { this(new DsByteString(value)); }

    public DsSipToHeader(DsByteString value) throws DsSipParserException { super(value.toString()); }

    @Override
    public int getHeaderID() { return Headers.TO; }
}
