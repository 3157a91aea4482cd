// Stand-in for the host's outbound SIP gateway configuration, which cannot be had: the host's SIP port
// comes from the system property "sip.localPort" (default 5060).
package com.cisco.crs.outbound;

public class OutboundSIPGatewayConfig {
    private static final OutboundSIPGatewayConfig INSTANCE = new OutboundSIPGatewayConfig();

    public static OutboundSIPGatewayConfig getOutboundSIPGatewayConfig() { return INSTANCE; }

    public int getLocalPort() { return Integer.getInteger("sip.localPort", 5060); }
}
