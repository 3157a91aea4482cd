// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipRefer;

/** Callback for a new incoming REFER; never registered, since no DsSipReferManager is created. */
public interface DsSipNewReferInterface {
    void referred(DsSipIncomingReferRequest request);
}
