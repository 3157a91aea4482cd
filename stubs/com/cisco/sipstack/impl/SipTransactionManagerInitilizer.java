// Stand-in for the host's SIP stack initializer, which cannot be had: creates the stand-in transaction manager once.
package com.cisco.sipstack.impl;

import com.cisco.crs.outbound.OutboundSIPGatewayConfig;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;

import java.io.IOException;

public class SipTransactionManagerInitilizer {
    private SipTransactionManagerInitilizer() {
    }

    public static synchronized DsSipTransactionManager getSipTransactionManager() throws IOException {
        int port;
        try {
            port = OutboundSIPGatewayConfig.getOutboundSIPGatewayConfig().getLocalPort();
        } catch (Exception e) {
            throw new IOException("cannot read the local SIP port", e);
        }
        return DsSipTransactionManager.init(port);
    }
}
