// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A CANCEL request. */
public class DsSipCancelMessage extends DsSipRequest {
    DsSipCancelMessage() { super("CANCEL"); }
}
