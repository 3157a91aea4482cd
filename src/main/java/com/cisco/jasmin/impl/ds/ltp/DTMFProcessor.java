package com.cisco.jasmin.impl.ds.ltp;

/**
 * Interface to be implemented by DTMF Processors.
 */
public interface DTMFProcessor {

    /**
     * Processes a DTMF digit.
     */
    public void processDTMF(char digit, Object rtpSession);
    
}
