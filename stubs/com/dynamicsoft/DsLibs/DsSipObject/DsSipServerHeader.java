// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Server header. */
public class DsSipServerHeader extends DsSipStringHeader {
    public DsSipServerHeader(byte[] value) { super(value); }

    DsSipServerHeader() { }

    @Override
    public int getHeaderID() { return Headers.SERVER; }
}
