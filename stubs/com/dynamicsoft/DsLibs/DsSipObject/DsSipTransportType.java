// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** Transport of a SIP connection; the int codes are 1 = UDP and 2 = TCP. */
public final class DsSipTransportType {
    public static final DsSipTransportType T_UDP = new DsSipTransportType(1, "UDP");
    public static final DsSipTransportType T_TCP = new DsSipTransportType(2, "TCP");

    private final int code;
    private final String name;

    private DsSipTransportType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getAsInt() { return code; }

    @Override
    public String toString() { return name; }
}
