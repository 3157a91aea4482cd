// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsUtil;

public class DsException extends Exception {
    public DsException(String message) { super(message); }
    public DsException(String message, Throwable cause) { super(message, cause); }
}
