// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Supported header. */
public class DsSipSupportedHeader extends DsSipStringHeader {
    public DsSipSupportedHeader(DsByteString value) { super(value); }

    DsSipSupportedHeader() { }

    @Override
    public int getHeaderID() { return Headers.SUPPORTED; }
}
