// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Retry-After header. */
public class DsSipRetryAfterHeader extends DsSipStringHeader {
    DsSipRetryAfterHeader() { }

    @Override
    public int getHeaderID() { return Headers.RETRY_AFTER; }

    /** The delay in seconds (0 if the value has no number). */
    public long getDeltaSeconds() {
        String digits = Headers.base(text()).replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
