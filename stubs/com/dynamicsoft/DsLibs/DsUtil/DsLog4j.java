// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsUtil;

import org.apache.log4j.Logger;

/** The stack's loggers. */
public class DsLog4j {
    /** Wire trace of the messages sent and received. */
    public static final Logger wireCat = Logger.getLogger("com.dynamicsoft.DsLibs.wire");

    private DsLog4j() { }
}
