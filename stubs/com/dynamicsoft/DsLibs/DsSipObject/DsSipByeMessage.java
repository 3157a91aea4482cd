// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A BYE request. */
public class DsSipByeMessage extends DsSipRequest {
    DsSipByeMessage() { super("BYE"); }
}
