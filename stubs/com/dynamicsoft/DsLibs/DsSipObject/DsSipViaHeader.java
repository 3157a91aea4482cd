// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Via header. */
public class DsSipViaHeader extends DsSipStringHeader {
    /** "SIP/2.0/UDP|TCP host:port", without branch (the transaction layer adds one). */
    public DsSipViaHeader(DsByteString host, int port, DsSipTransportType transport) {
        super(new DsByteString("SIP/2.0/" + transport + " " + host + ":" + port));
    }

    DsSipViaHeader() { }

    @Override
    public int getHeaderID() { return Headers.VIA; }
}
