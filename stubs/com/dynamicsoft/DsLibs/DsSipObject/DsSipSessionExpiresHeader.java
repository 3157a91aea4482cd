// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Session-Expires header. */
public class DsSipSessionExpiresHeader extends DsSipStringHeader {
    /** A value such as "1800;refresher=uac". */
    public DsSipSessionExpiresHeader(DsByteString value) { super(value); }

    DsSipSessionExpiresHeader() { }

    @Override
    public int getHeaderID() { return Headers.SESSION_EXPIRES; }
}
