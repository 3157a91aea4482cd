// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import javax.sdp.Attribute;
import javax.sdp.SdpParseException;

/** An a= line: the attribute name and its parsed value (null for a flag attribute). */
public class DsSdpAttributeField {
    private final String name;
    private final DsSdpAttribute value;

    DsSdpAttributeField(Attribute a) throws SdpParseException {
        name = a.getName();
        String data = a.hasValue() && a.getValue() != null ? a.getValue().trim() : null;
        if (data == null) {
            value = null;
        } else if ("rtpmap".equalsIgnoreCase(name.trim()) && DsSdpRtpAttribute.matches(data)) {
            value = new DsSdpRtpAttribute(data);
        } else {
            value = new DsSdpAttribute(data);
        }
    }

    public String getAttribute() { return name; }

    public DsSdpAttribute getValue() { return value; }

    @Override
    public String toString() { return value == null ? "a=" + name : "a=" + name + ':' + value; }
}
