// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipLlApi;

import java.io.IOException;
import java.net.InetAddress;

/** The listen points of the transaction manager's stack. */
public class DsSipTransportLayer {
    private final DsSipTransactionManager tm;

    DsSipTransportLayer(DsSipTransactionManager tm) {
        this.tm = tm;
    }

    /** Listens on UDP and, for transport 2, TCP on the port (all local addresses); addr becomes the Via sent-by host. */
    public void listenPort(int port, int transport, InetAddress addr) throws IOException {
        tm.listen(port, transport == 2, addr);
    }
}
