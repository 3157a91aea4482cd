// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A computed digest answer to a challenge: the Authorization or Proxy-Authorization header to add to the request. */
public class DsSipCredentialsInfo {
    private final String headerName;
    private final String headerValue;

    DsSipCredentialsInfo(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    // stand-in glue: "Authorization" (answering a 401) or "Proxy-Authorization" (answering a 407)
    public String getHeaderName() { return headerName; }

    // stand-in glue: the full "Digest username=..., realm=..., nonce=..., uri=..., response=..." value
    public String getHeaderValue() { return headerValue; }

    @Override
    public String toString() { return headerName + ": " + headerValue; }
}
