package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.MediaTerminal;

/**
 * Dummy media terminal.
 *
 */
public class DummyMediaTerminal extends AbstractMediaTerminal implements MediaTerminal {
    //---------------------------------------------------------------------------------------------
    protected DummyMediaTerminal() {
        // Blocks construction without a provider; subclasses must call one of the provider
        // constructors.
        throw new IllegalStateException("invalid constructor");
    }

    protected DummyMediaTerminal(ProviderImpl provider) {
        // Uses type 1 when the caller gives none.
        super(provider, Type.DUMMY);
    }
    
    protected DummyMediaTerminal(ProviderImpl provider, int type) {
        super(provider, type);
    }
    //----------------------------MediaTerminal methods---------------------------------------------
    /**
     * Configure the MediaTerminal with an IP address. See JTAPI Specification for more information.
     * @param host IP address of the local host.
     */
    public void setHost(String host) {
        // Every MediaTerminal configuration method here throws before using its argument, so
        // nothing is stored and callers must not rely on this terminal for media.
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Configure the MediaTerminal with a local port. See JTAPI Specification for more information.
     * @param port Port number to use with RTP streams.
     */
    public void setPort(int port) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Configure the MediaTerminal with a set of codecs supported locally. See JTAPI Specification for more information.
     * @param codecs An array of Codec values, each of which is intended to be used with the cited payload type.
     */
    public void setCodecs(int[] codecs) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Configure the MediaTerminal with a set of DTMF values and their associated payload types. 
     *  See JTAPI Specification for more information.
     * @param dtmfPayloadType Payload type to be used with dtmf's.                                                       
     */
    public void setDTMFPayloadType(int dtmfPayloadType) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Preferable packet time for all the codecs that specify a <code>MediaTerminal</code>. 
     * See JTAPI Specification for more information.
     * @param packetTime Packet time in msec used to transfer packets.
     */
    public void setPacketTime(int packetTime) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Send DTMF.
     * @param str str that contains a string of DTMF values defined in Codec. 
     */
    public void sendDTMF(String str) {
        // No digits are sent; the exception message carries this terminal's toString for logging.
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the hash key for all received SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key hash key used to encode/decode srtp packets.
     */
    public void setRxHashKey(String key) {

        // The SRTP key setters behave the same way, and no key material is kept.
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the master key for all received SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key master key used to encode/decode srtp packets.
     */
    public void setRxMasterKey(byte[] key) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the salt key for all received SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key salt key used to encode/decode srtp packets.
     */
    public void setRxSaltKey(byte[] key) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the Hash key for all transmitted SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key hash key used to encode/decode srtp packets.
     */
    public void setTxHashKey(String key) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the master key for all transmitted SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key master key used to encode/decode srtp packets.
     */
    public void setTxMasterKey(byte[] key) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }

    /**
     * Set the salt key for all transmitted SRTP packets. 
     * See JTAPI Specification for more information.
     * @param key salt key used to encode/decode srtp packets.
     */
    public void setTxSaltKey(byte[] key) {
        throw new UnsupportedOperationException(toString() + " method not supported");
    }
    //---------------------------------------------------------------------------------------------
}
