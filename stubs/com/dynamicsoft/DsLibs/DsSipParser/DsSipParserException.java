// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipParser;

import com.dynamicsoft.DsLibs.DsUtil.DsException;

public class DsSipParserException extends DsException {
    public DsSipParserException(String message) { super(message); }
    public DsSipParserException(String message, Throwable cause) { super(message, cause); }
}
