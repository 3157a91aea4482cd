package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl;

/**
 * Local media terminal. This termnal always setup by application.
 * To make a call application first stores all terminal's parameters,
 * and  then attaches it to the connection
 */
public class LocalMediaTerminal extends AbstractMediaTerminal implements MediaTerminal {
    
    /**
     * connection for this terminal
     */
    private volatile ConnectionImpl connection = null;
    
    /**
     * no-op ctor
     */
    protected LocalMediaTerminal() {
        // This constructor always throws. Instances come from the provider or copy constructors.
        throw new IllegalStateException("invalid constructor");
    }
    
    /**
     * Constructor inits fields with default values.
     */
    protected LocalMediaTerminal(ProviderImpl provider) {
        super(provider, Type.LOCAL);
    } 
    
    /**
     * Copy constrctor
     * @param lmt terminal to copy
     */
    protected LocalMediaTerminal(AbstractMediaTerminal lmt) {
        // The type is taken from the source terminal instead of being 3. The codecs array is
        // shared by reference, not copied. The connection and crypto key fields are not copied.
        super(lmt.getProvider(), lmt.type);
        this.host = lmt.host;
        this.port = lmt.port;
        this.codecs = lmt.codecs;
        this.dtmfPayloadType = lmt.dtmfPayloadType;
        this.packetTime = lmt.packetTime;
    }    
    
    //---------------------------
     
    /**
     * sets the host value for this terminal
     * @param host
     */
    public void setHost(String host) {
        if (host == null) {
            throw new NullPointerException("illegal null host");
        }
        this.host = host;
    }
    
    /**
     * sets the port value for this terminal
     * @param port
     */public void setPort(int port) {
        // Ports 0 to 65535 inclusive are accepted, including 0.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("illegal port=" + port);
        }
        this.port = port;
    }
    
    /**
     * sets the codecs value for this terminal
     * @param codecs
     */
    public void setCodecs(int[] codecs) {
        // The array is stored by reference, so later changes the caller makes to it are seen here.
        // An empty array is rejected.
        if (codecs == null) {
            throw new NullPointerException("illegal null codecs");
        }
        if (codecs.length == 0) {
            throw new IllegalArgumentException("illegal codecs.length=" + codecs.length);
        }
        this.codecs = codecs;
    }
    
    /**
     * set the payload type for receiving DTMF messages.
     * Pass -1 to keep the current value.
     * @param dtmfPayloadType 
     */
    public void setDTMFPayloadType(int dtmfPayloadType) {
        // -1 keeps the current value. Otherwise only 96 to 127 inclusive is accepted: 101 passes,
        // 95 and 128 throw.
        if (dtmfPayloadType == -1) {
            return;
        } else if (dtmfPayloadType < 96 || dtmfPayloadType > 127) {
            throw new IllegalArgumentException("illegal dtmfPayloadType=" + dtmfPayloadType);        
        }
        this.dtmfPayloadType = dtmfPayloadType;        
    }

    /**
     * sets the packet time for this terminal
     * @param packetTime in milliseconds. 
     */
    public void setPacketTime(int packetTime) {
        // -1 and any value above it is accepted; -2 throws.
        if (packetTime < -1) {
            throw new IllegalArgumentException("illegal packetTime=" + packetTime);
        }
        this.packetTime = packetTime;
    }    
    
    /**
     * send DTMF message
     * @param dtmf
     */
    public void sendDTMF(String dtmf) {
        // Precondition: setConnection() has been called, and that connection's signaling
        // controller is a LocalTerminationPointImpl; any other type throws ClassCastException.
        LocalTerminationPointImpl ltp = (LocalTerminationPointImpl)connection.getSignalingController();
        ltp.sendDTMF(dtmf);
    }
    
    // ------------------------
    
    /**
     * set connectoin to the terminal
     * @param connection
     */
    void setConnection(ConnectionImpl connection) {
        // null is rejected. The field is volatile, so sendDTMF() on another thread sees the
        // connection set here.
        if (connection == null) {
            throw new NullPointerException("illegal null connection");
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " set connection " + connection);
        }
        this.connection = connection;
    }
    
    
    
    public void setCryptoKeys(String rxHashKey,
            byte[] rxMasterKey,
            byte[] rxSaltKey,
            String txHashKey,
            byte[] txMasterKey,
            byte[] txSaltKey) {
        
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("LocalMediaTerminal::setCryptoKeys before RxHashKey = " + this.rxHashKey);        
        }
        
        // Hash keys are stored as given. The byte arrays are copied, so later changes by the
        // caller do not affect this terminal, and a null argument clears the matching field.
        this.rxHashKey   = rxHashKey;
        if (rxMasterKey != null)
            this.rxMasterKey = java.util.Arrays.copyOf(rxMasterKey, rxMasterKey.length);
        else
            this.rxMasterKey = null;
        if (rxSaltKey != null)
            this.rxSaltKey = java.util.Arrays.copyOf(rxSaltKey, rxSaltKey.length);
        else
            this.rxSaltKey = null;
        
        this.txHashKey   = txHashKey;
        if (txMasterKey != null)
            this.txMasterKey = java.util.Arrays.copyOf(txMasterKey, txMasterKey.length);
        else
            this.txMasterKey = null;
        
        if (txSaltKey != null)
            this.txSaltKey = java.util.Arrays.copyOf(txSaltKey, txSaltKey.length);
        else
            this.txSaltKey = null;
        

        
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("LocalMediaTerminal::setCryptoKeys after RxHashKey = " + this.rxHashKey);
        }        
    }
    
}
