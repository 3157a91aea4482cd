// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipRefer;

/** Manager of incoming REFERs: never created by the project (incoming REFER is not supported), so it only names a type. */
public class DsSipReferManager {
}
