// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Referred-By header. */
public class DsSipReferredByHeader extends DsSipStringHeader {
    /** A value such as "&lt;sip:dn@host&gt;". */
    public DsSipReferredByHeader(DsByteString value) { super(value); }

    DsSipReferredByHeader() { }

    @Override
    public int getHeaderID() { return Headers.REFERRED_BY; }
}
