// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import com.dynamicsoft.DsLibs.DsUtil.DsException;

public class DsSdpMsgException extends DsException {
    public DsSdpMsgException(String message) { super(message); }
    public DsSdpMsgException(String message, Throwable cause) { super(message, cause); }
}
