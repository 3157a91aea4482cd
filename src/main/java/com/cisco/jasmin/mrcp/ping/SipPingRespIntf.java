package com.cisco.jasmin.mrcp.ping;

/**
 * Callback for reporting ping responses.
 */
public interface SipPingRespIntf {
    /**
     * Method to notify the caller about the response of the ping.
     * 
     * @param resp
     *            boolean ping response.
     * @param reason
     *            text describing the result.
     */
    public void onPingResponse(boolean resp,String reason);
}
