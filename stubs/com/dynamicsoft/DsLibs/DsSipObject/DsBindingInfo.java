// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.net.InetAddress;

// stand-in glue: where a received message came from (set by the transaction layer)
public class DsBindingInfo {
    private final InetAddress remoteAddress;
    private final int remotePort;
    private final int transport;

    public DsBindingInfo(InetAddress remoteAddress, int remotePort, int transport) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.transport = transport;
    }

    /** 1 = UDP, 2 = TCP. */
    public int getTransport() { return transport; }

    public InetAddress getRemoteAddress() { return remoteAddress; }

    public int getRemotePort() { return remotePort; }
}
