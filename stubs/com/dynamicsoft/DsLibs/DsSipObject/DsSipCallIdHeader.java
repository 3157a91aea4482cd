// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/** The Call-ID header; the project uses its Call-ID generators. */
public class DsSipCallIdHeader extends DsSipStringHeader {
    DsSipCallIdHeader() { }

    static DsSipCallIdHeader of(String callId) {
        DsSipCallIdHeader h = new DsSipCallIdHeader();
        h.setValue(callId);
        return h;
    }

    @Override
    public int getHeaderID() { return Headers.CALL_ID; }

    /** A new globally unique Call-ID "random@host". */
    public static String reGenerate(String host) { return UUID.randomUUID().toString().replace("-", "") + "@" + host; }

    /** A new globally unique Call-ID for the local host. */
    public static String reGenerate() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            host = "127.0.0.1";
        }
        return reGenerate(host);
    }
}
