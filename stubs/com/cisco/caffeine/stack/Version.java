// Stand-in for the host stack's version class, which cannot be had: names the stand-in SIP stack in stubs/.
package com.cisco.caffeine.stack;

public class Version {
    public static String getProductName() { return "stand-in SIP stack over jain-sip-ri"; }

    public static String getVersionNumberAsString() { return "1.3.0-91"; }
}
