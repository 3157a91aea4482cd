// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Require header. */
public class DsSipRequireHeader extends DsSipStringHeader {
    public DsSipRequireHeader(DsByteString value) { super(value); }

    DsSipRequireHeader() { }

    @Override
    public int getHeaderID() { return Headers.REQUIRE; }
}
