// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSdpObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The value of an a=rtpmap line: "<payload type> <encoding>/<clock rate>[/<parameters>]". */
public class DsSdpRtpAttribute extends DsSdpAttribute {
    private static final Pattern RTPMAP = Pattern.compile("(\\d+)\\s+([^/\\s]+)/(\\d+)(/\\S*)?");

    private final int payloadType;
    private final String encodingName;
    private final int clockRate;

    DsSdpRtpAttribute(String data) {
        super(data);
        Matcher m = RTPMAP.matcher(data);
        m.matches();
        payloadType = Integer.parseInt(m.group(1));
        encodingName = m.group(2);
        clockRate = Integer.parseInt(m.group(3));
    }

    static boolean matches(String data) { return RTPMAP.matcher(data).matches(); }

    public int getPayloadType() { return payloadType; }

    public String getEncodingName() { return encodingName; }

    public int getClockRate() { return clockRate; }
}
