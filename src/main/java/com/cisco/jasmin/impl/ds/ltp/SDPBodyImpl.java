/*
 * Builds, once in the constructor, the SDP text that offers or answers one local audio stream,
 * then serves it as a fixed string, as bytes or as field values. The constructor checks its
 * inputs, then appends session lines, a media line listing every codec payload type plus an
 * optional DTMF type, optional crypto, rtpmap and fmtp lines, and a direction attribute when on
 * hold. A non-null txHashKey switches the profile to secure RTP, and the hold type decides whether
 * hold shows as a zero address or as a direction attribute.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.security.SipCipherEnum;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

/**
 * SDP body describing the local audio stream.
 */
public class SDPBodyImpl {
    
    /**
     * Values for the constructor's messageType; on direction-style hold a REQUEST yields sendonly
     * and a RESPONSE yields recvonly.
     */
    public static class MessageType {
        public static final int REQUEST = 0;
        public static final int RESPONSE = 1;
    }

    private static final String CRLF = "\r\n";
    
    private static final String SDP_CONTENT_TYPE = "application/sdp";

    /**
     * One shared content-type instance, returned by getDsContentType for every body.
     */
    private static final DsByteString DS_SDP_CONTENT_TYPE = new DsByteString(SDP_CONTENT_TYPE);
    
    private final String host;
    private final int port;
    private final int[] audioCodecsPayloadTypes;
    /** DTMF type to include into SDP audio descriptor or -1 if not. */
    private final int dtmfPayloadType;
    /** ptime is not used, always -1 */
    private final int pTime = -1;
    
    /**
     * Both crypto fields are set only by the constructor; a null txHashKey means no crypto line
     * and the plain RTP/AVP profile.
     */
    private String txHashKey = null;
    private int cryptoTag = 0;
    
    public static final int G729 =      18;
    /** SDP text */
    private final String body;
    
    // ------------------------------------------------------------------------
    
    private SDPBodyImpl() {
        throw new IllegalStateException("invalid constructor");
    }
    
    SDPBodyImpl(String host, int port, int[] audioCodecsPayloadTypes, int dtmfPayloadType,
        boolean onHold, int holdType, int messageType,
        final String txHashKey,
        final int cryptoTag) {
        if (host == null) {
            throw new NullPointerException("illegal null host");
        }
        this.host = host;
        if (port == -1) {
            throw new IllegalArgumentException("Illegal negative port");
        }
        this.port = port;
        if (audioCodecsPayloadTypes == null) {
            throw new NullPointerException("illegal null codecs");
        }
        if (audioCodecsPayloadTypes.length == 0) {
            throw new IllegalArgumentException("illegal codecs.length == 0");
        }
        this.audioCodecsPayloadTypes = audioCodecsPayloadTypes;
        this.dtmfPayloadType = dtmfPayloadType;
        this.txHashKey = txHashKey;
        this.cryptoTag = cryptoTag;
        // hold type 0: zero connection address, 1: direction attribute
        if (holdType != Configuration.HoldType.CONNECTION_ADDRESS
            && holdType != Configuration.HoldType.DIRECTION_ATTRUBUTE) {
            throw new IllegalArgumentException("illegal holdType=" + holdType);
        }
        if (messageType != MessageType.REQUEST
            && messageType != MessageType.RESPONSE) {
            throw new IllegalArgumentException("illegal messageType=" + messageType);
        }
        final long currTime = System.currentTimeMillis();
        // The cast binds before the mask, so t is the low 12 bits of the clock, 0 to 4095, used as
        // the session id in the o= line; for currTime 5000 it is 5000 & 4095 = 904.
        final int t = (int) currTime & 0xFFF;
        String mediaHost = host;
        // Only the c= line gets the zero address; the o= line below keeps the real host.
        if (onHold && holdType == Configuration.HoldType.CONNECTION_ADDRESS) {
            // hold by zero connection address
            mediaHost = "0.0.0.0";
        }
        final StringBuffer tmp = new StringBuffer(256);
        tmp.append("v=0").append(CRLF);
        tmp.append("o=Cisco-CRS ").append(t).append(' ')
            .append(1).append(" IN IP4 ").append(host).append(CRLF); // session version is always 1
        tmp.append("s=SIP Call").append(CRLF); // session name
        tmp.append("c=IN IP4 ").append(mediaHost).append(CRLF);
        // c - connection 
        // we have only 1 stream: audio
        tmp.append("t=0 0").append(CRLF);
        
        if (txHashKey != null) {
            tmp.append("m=audio " + port + " RTP/SAVP");
        } else {
            tmp.append("m=audio " + port + " RTP/AVP");
        }
        
        // Payload types are listed in array order with DTMF last; codecs {0, 18} with DTMF 101 on
        // port 16384 give "m=audio 16384 RTP/AVP 0 18 101".
        for (int i=0; i<audioCodecsPayloadTypes.length; i++) {
            tmp.append(' ');
            tmp.append(Integer.toString(audioCodecsPayloadTypes[i]));
        }
        // A DTMF type of 0 or below, such as -1, is left out here and from the rtpmap and fmtp
        // lines below.
        if (this.dtmfPayloadType > 0) {
            // add DTMF payload type as well
            tmp.append(' ');
            tmp.append(Integer.toString(dtmfPayloadType));
        }
        tmp.append(CRLF);
        
        if (txHashKey != null) {
            tmp.append("a=crypto:" + cryptoTag + " " + SipCipherEnum.AES_CM_128_HMAC_SHA1_32.name() + " inline:" + txHashKey + " ");
            tmp.append(CRLF);
        }
            
        // Each listed type gets an rtpmap line from getNameRate, so the rtpmap order matches the
        // m= line.
        for (int i=0; i<audioCodecsPayloadTypes.length; i++) {
            tmp.append("a=rtpmap:");
            tmp.append(Integer.toString(audioCodecsPayloadTypes[i]));
            tmp.append(' ');
            tmp.append(getNameRate(audioCodecsPayloadTypes[i]));
            tmp.append(CRLF);
            if (audioCodecsPayloadTypes[i] == SDPBodyImpl.G729) {
                // G729 without annex B
                tmp.append("a=fmtp:");
                tmp.append(Integer.toString(audioCodecsPayloadTypes[i]));
                tmp.append(' ');
                tmp.append("annexb=no");
                tmp.append(CRLF);
            }
        }
            
        if (dtmfPayloadType > 0) {
            tmp.append("a=rtpmap:").append(Integer.toString(dtmfPayloadType))
                .append(" telephone-event/8000").append(CRLF);
            tmp.append("a=fmtp:" + dtmfPayloadType + " 0-15").append(CRLF);
        }
        
        // Direction hold applies only when onHold is set; a held request says it only sends, the
        // answering response that it only receives.
        if (Configuration.HoldType.DIRECTION_ATTRUBUTE == holdType && onHold) {
            String holdAttribute;
            if (messageType == MessageType.REQUEST) {
                holdAttribute = "a=sendonly";
            }
            else {
                holdAttribute = "a=recvonly";
            }
            tmp.append(holdAttribute).append(CRLF);
        }
        this.body = tmp.toString();
    }
    

    DsByteString getDsContentType() {
        return DS_SDP_CONTENT_TYPE;
    }

    /**
     * Encodes with the platform default charset, as String.getBytes() without arguments does.
     */
    byte[] getBytes() {
        return this.toString().getBytes();
    }

    @Override
    public String toString() {
        return body;
    }

    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    /**
     * Returns the array held by this object, which is the caller's array from the constructor, so
     * writes to it show up here but not in the already built body.
     */
    public int[] getAudioCodecsPayloadTypes() {
        return audioCodecsPayloadTypes;
    }
    
    public int getPTime() {
        return pTime;
    }
    
    public int getDTMFPayloadType() {
        return dtmfPayloadType;
    }
    
    /**
     * Maps a payload type to the encoding name and 8000 Hz clock rate used in rtpmap lines; any
     * unlisted type yields "Unkn/8000".
     */
    private String getNameRate(int type) {
        switch(type) {
        case MediaTerminal.Codec.G711ULAW: return "PCMU/8000";
        case 4: return "G723/8000";
        case MediaTerminal.Codec.G711ALAW: return "PCMA/8000";
        case G729: return "G729/8000";
        case 97: return "red/8000"; // Redundant Audio Data
        case 101: return "telephone-event/8000";
        default: return "Unkn/8000";
        }
    }
    
}
