// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Event header. */
public class DsSipEventHeader extends DsSipStringHeader {
    public DsSipEventHeader(DsByteString eventPackage) { super(eventPackage); }

    DsSipEventHeader() { }

    @Override
    public int getHeaderID() { return Headers.EVENT; }

    /** The event package, without parameters. */
    public DsByteString getPackage() { return new DsByteString(Headers.base(text())); }
}
