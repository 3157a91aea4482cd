// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Allow-Events header. */
public class DsSipAllowEventsHeader extends DsSipStringHeader {
    public DsSipAllowEventsHeader(DsByteString value) { super(value); }

    DsSipAllowEventsHeader() { }

    @Override
    public int getHeaderID() { return Headers.ALLOW_EVENTS; }
}
