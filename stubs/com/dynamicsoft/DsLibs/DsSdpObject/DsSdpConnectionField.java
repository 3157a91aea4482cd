// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import javax.sdp.Connection;
import javax.sdp.SdpParseException;

/** A c= line: network type, address type, address. */
public class DsSdpConnectionField {
    private final String netType;
    private final String addrType;
    private final String addr;

    DsSdpConnectionField(Connection c) throws SdpParseException {
        netType = c.getNetworkType();
        addrType = c.getAddressType();
        addr = c.getAddress();
    }

    public String getNetType() { return netType; }

    public String getAddrType() { return addrType; }

    public String getAddr() { return addr; }

    @Override
    public String toString() { return "c=" + netType + ' ' + addrType + ' ' + addr; }
}
