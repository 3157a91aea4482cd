// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Replaces header: "call-id;from-tag=..;to-tag=..". */
public class DsSipReplacesHeader extends DsSipStringHeader {
    DsSipReplacesHeader() { }

    @Override
    public int getHeaderID() { return Headers.REPLACES; }

    public DsByteString getCallId() { return new DsByteString(Headers.base(text())); }

    public DsByteString getFromTag() { return tag("from-tag"); }

    public DsByteString getToTag() { return tag("to-tag"); }

    private DsByteString tag(String name) {
        String v = Headers.param(text(), name);
        return v == null ? null : new DsByteString(v);
    }
}
