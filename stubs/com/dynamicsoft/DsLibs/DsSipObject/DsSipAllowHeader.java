// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Allow header. */
public class DsSipAllowHeader extends DsSipStringHeader {
    public DsSipAllowHeader(byte[] value) { super(value); }

    DsSipAllowHeader() { }

    @Override
    public int getHeaderID() { return Headers.ALLOW; }
}
