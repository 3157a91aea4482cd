// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipParser;

import com.dynamicsoft.DsLibs.DsUtil.DsException;

public class DsSipParserListenerException extends DsException {
    public DsSipParserListenerException(String message) { super(message); }
    public DsSipParserListenerException(String message, Throwable cause) { super(message, cause); }
}
