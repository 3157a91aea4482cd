// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The User-Agent header. */
public class DsSipUserAgentHeader extends DsSipStringHeader {
    public DsSipUserAgentHeader(byte[] value) { super(value); }

    DsSipUserAgentHeader() { }

    @Override
    public int getHeaderID() { return Headers.USER_AGENT; }
}
