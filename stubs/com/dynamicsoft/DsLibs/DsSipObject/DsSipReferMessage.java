// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A REFER request. */
public class DsSipReferMessage extends DsSipRequest {
    DsSipReferMessage() { super("REFER"); }
}
