// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsUtil.DsException;

public class DsSipDialogException extends DsException {
    public DsSipDialogException(String message) { super(message); }
    public DsSipDialogException(String message, Throwable cause) { super(message, cause); }
}
