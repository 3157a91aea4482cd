// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Expires header. */
public class DsSipExpiresHeader extends DsSipStringHeader {
    public DsSipExpiresHeader(int seconds) { super(new DsByteString(Integer.toString(seconds))); }

    DsSipExpiresHeader() { }

    @Override
    public int getHeaderID() { return Headers.EXPIRES; }
}
