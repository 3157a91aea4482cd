// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A SIP header: its numeric type and its value. */
public interface DsSipHeaderInterface {
    int getHeaderID();

    DsByteString getValue();
}
