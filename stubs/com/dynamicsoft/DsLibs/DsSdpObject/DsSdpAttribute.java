// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import java.io.IOException;

/** The value of an a= line, the text after "name:". */
public class DsSdpAttribute {
    private final String data;

    DsSdpAttribute(String data) { this.data = data; }

    public String getData() throws DsSdpMsgException, IOException { return data; }

    @Override
    public String toString() { return data; }
}
