// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

/** Base of the dialogs kept by the stack. */
public abstract class DsSipDialog {
    DsSipDialog() {
    }

    public abstract DsSipDialogKey getKey();
}
