// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** Method and header names as byte strings. */
public final class DsSipConstants {
    public static final DsByteString BS_INFO = new DsByteString("INFO");
    public static final DsByteString BS_UPDATE = new DsByteString("UPDATE");
    public static final DsByteString BS_OPTIONS = new DsByteString("OPTIONS");
    public static final DsByteString BS_NOTIFY = new DsByteString("NOTIFY");
    public static final DsByteString BS_REFER = new DsByteString("REFER");
    public static final DsByteString BS_CALL_INFO = new DsByteString("Call-Info");

    private DsSipConstants() { }
}
