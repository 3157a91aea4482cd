// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Accept header. */
public class DsSipAcceptHeader extends DsSipStringHeader {
    /** The subtype may carry parameters. */
    public DsSipAcceptHeader(DsByteString type, DsByteString subtype) { super(new DsByteString(type + "/" + subtype)); }

    DsSipAcceptHeader() { }

    @Override
    public int getHeaderID() { return Headers.ACCEPT; }
}
