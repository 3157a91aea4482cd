package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.impl.ds.log.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Receive RTP packets, filter out only audio packets and send them to
 * the remote ip:port.
 * Also, it extracts DTMF digits and passes them to the DTMF processor.
 */
public class MediaFilter extends Thread {

    public final static int G711_ULAW_PAYLOAD_TYPE = 0;

    private static final String DTMF_TRNSLATION_TABLE = "0123456789*#";

    
    /** counter of instances */
    private static int instanceId = 0;
    
    private final DTMFProcessor dtmfProcessor;
    private final int mediaPayloadType = G711_ULAW_PAYLOAD_TYPE;
    private int dtmfPayloadType = -1;
    private final int comfortNoisePayloadType = 13;
    
    
    /** true if object is functional */
    private volatile boolean work = true;
    /** true means forward audio streams to remote address, otherwise it only looking for dtmfs */
    private volatile boolean forward = false;
    
    private volatile Thread runThread = null;
    
    /** time slot of the last ':' printed for a forwarded audio packet */
    private long printDotTime = 0L; // # of 500 msecs from epoch
    /** sequence number of the last accepted DTMF event, to drop repeated end packets */
    private int prevSeqN = 0;
    
    /** receive and send socket */
    private DatagramSocket socket;
    
    
    /** host where to forward audio streams */
    private InetAddress remoteHost = null;
    /** port where to forward audio streams */
    private int remotePort = -1;
    
    /** if != 0 audio is not forwarded until this time, set after a UDP error */
    private long skipSendTime = 0L;
    
    
    // ------------------------------------------------------------------------
    protected MediaFilter() {
        throw new IllegalStateException("invalid constructor");
    }

    /** forward is off by default */
    public MediaFilter(DTMFProcessor dtmfProcessor) {
        if (dtmfProcessor == null) {
            throw new NullPointerException("illegal null dtmfProcessor");
        }
        this.dtmfProcessor = dtmfProcessor;
        setName(this.getClass().getName() + '-' + getNextInstanceId());
        setPriority(Thread.MAX_PRIORITY);
        createSocketOnEvenPort();
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(getName() + " created, port=" + getLocalPort());
        }
    }
    
    private static synchronized int getNextInstanceId() {
        return instanceId++;
    }

    /** RTP needs an even port, try a few times to get one */
    private synchronized void createSocketOnEvenPort() {
        final int n = 10;
        for (int i=0; i<n; i++) {
            try {
                socket = new DatagramSocket();
                final int port = socket.getLocalPort();
                if (port % 2 == 0) {
                    return;
                }
                socket.close();
            }
            catch (SocketException se) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug1(getName() + " can not create UDP socket", se);
                }
            }
        }
        Log.log("CREATE_EVEN_UDP_SOCKET_ERROR", new Object[]{getName()});
    }
    
    /** return local UDP port where we receive RTP data, -1 in error */
    public final synchronized int getLocalPort() {
        return socket != null ? socket.getLocalPort() : -1;
    }
    
    public String getLocalHostAddress() {
        try {
            final InetAddress host = InetAddress.getLocalHost();
            return host.getHostAddress();
        }
        catch (Exception e) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(getName() + " can not get local host address", e);
            }
            return null;
        }
    }
    
    /**
     * Turn on audio forwarding mode - just means that all audio packets received
     * will be forwarded to remote address:port
     * if remoteHostName == null then it will not forward, it will only process DTMFs
     */
    public synchronized void startForwarding(String remoteHostName, int remotePort)
        throws UnknownHostException {
        if (remoteHostName != null) {
            this.remoteHost = InetAddress.getByName(remoteHostName);
        } else {
            // do not forward audio, just detect DTMF
            this.remoteHost = null;
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(getName() + " skip forwarding, it only detects dtmf");
            }
        }
        this.remotePort = remotePort;
        forward = true;
        if (runThread != null) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(getName() + " startForwarding: "
                    + getLocalPort() + " --> "
                    + remoteHostName + ':' + remotePort + ", already started");
            }
            return;
        }
        // set forward == true and start new thread
        runThread = this;
        this.start();
        try {
            sleep(5);
        }
        catch (InterruptedException ie) { 
        }
    }
    
    /** Turn off audio forwarding mode */
    public void stopForwarding() {
        forward = false;
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(getName() + " stopForwarding");
        }
   }
    
    public void setDTMFPayloadType(int dtmfPayloadType) {
        this.dtmfPayloadType = dtmfPayloadType;
    }

    /** generate and send DTMF to remote party */
    public void sendDTMF(char c) {
        throw new UnsupportedOperationException("send DTMF is not implemented, dtmf=" + c);
    }
    
    @Override
    public void run() {
        if (Log.isEnabled(Log.DEBUG1)) {
            final String tmp = this.remoteHost != null ? this.remoteHost.getHostAddress() : "null";
            Log.debug(getName() + " started on port " + getLocalPort()
                + " forwarding to --> " + tmp
                + ':' + this.remotePort + ", dtmf=" + dtmfPayloadType);
        }
        runThread = Thread.currentThread();
        // standard RTP packet header == 12 bytes, so 512 is enough even for
        // 30 msecs g711 audio packet payload.
        final byte[] buff = new byte[512];
        final DatagramPacket packet = new DatagramPacket(buff, buff.length);
        int cnt = 0;
        int errCnt = 0;
        while (work) {
            final DatagramSocket s = socket;
            if (s == null) {
                break;
            }
            packet.setLength(buff.length);
            cnt++;
            try {
                s.receive(packet);
            }
            catch (IOException ioe) {
                if (work) {
                    errCnt++;
                    Log.log("MF_UDP_RECEIVE_ERROR", new Object[]{getName(), ioe,
                        "cnt=" + cnt, " errCnt=" + errCnt});
                    skipSendTime = System.currentTimeMillis() + 2000L;
                    work = false;
                }
                continue;
            }
            if (!forward) {
                // user does not want to send media stream out
                continue;
            }
            int payloadType = buff[1];
            payloadType &= 0x7F;
            if (payloadType == mediaPayloadType) {
                processAudio(packet);
            }
            else if (payloadType == this.dtmfPayloadType) { // -1 if not used for this call
                processDTMFDigit(buff);
            }
            else if (payloadType == comfortNoisePayloadType) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    System.out.print('n');
                }
                // comfort noise is dropped
            }
            else {
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.log("MF_UNKNOWN_PAYLOAD_TYPE", new Object[]{
                        Integer.valueOf(payloadType)});
                }
                printRTPHeader(buff);
                // assume it's DTMF, attempt to parse DTMF
                processDTMFDigit(buff);
            }
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(getName() + " completed, work=" + work);
        }
    }
    
    private synchronized void processAudio(DatagramPacket packet) {
        if (socket == null) {
            return; // already closed
        }
        if (skipSendTime != 0L && System.currentTimeMillis() < skipSendTime) {
            // we are with out valid UDP transport setup, just skip audio packet
            // without trying to print audio dot and do not forward it
            return;
        }
        if (this.remoteHost == null) {
            // DTMF detection only, audio is not forwarded
            return;
        }
        packet.setAddress(remoteHost);
        packet.setPort(remotePort);
        try {
            socket.send(packet);
        }
        catch (IOException ioe) {
            if (work) {
                Log.log("MF_UDP_SEND_ERROR", new Object[]{getName(), ioe});
                skipSendTime = System.currentTimeMillis() + 500L;
                return;
            }    
        }
        skipSendTime = 0L; // reset error period if it's send ok
        final long t = System.currentTimeMillis() / 500L;
        if (t != printDotTime) {
            if (Log.isEnabled(Log.DEBUG1)) {
                System.out.print(':');
            }
            printDotTime = t;
        }
    }
    
    /** received rtp stream for DTMF digit */
    private void processDTMFDigit(byte[] buff) {
        // seq # is buff[2], buff[3]
        short s = (short) (buff[2] << 8);
        short s2 = (short) (buff[3] & 0xFF); // convert negative to positive
        int seqN = (short) (s | s2);
        seqN &= 0xFFFF;
        // end bit of the telephone event; repeated end packets follow closely
        final byte e = (byte) (buff[12 + 1] & 0x80);
        if (e != 0 && ((seqN - prevSeqN) & 0xFFFF) > 6) {
            // it's a new digit
            prevSeqN = seqN;
            // convert it to char and send to dtmf observers
            final int event = buff[12];
            if (event >= 0 && event < DTMF_TRNSLATION_TABLE.length()) {
                final char c = DTMF_TRNSLATION_TABLE.charAt(event);
                System.out.print('<');
                System.out.print(c);
                System.out.print('>');
                dtmfProcessor.processDTMF(c, buff);
            }
            else if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1("receive DTMF " + event);
            }
            return;
        }
    }
    
    private void printRTPHeader(byte[] buff) {
        // seq # is buff[2], buff[3]
        short s = (short) (buff[2] << 8);
        short s2 = (short) (buff[3] & 0xFF); // convert negative to positive
        s = (short) (s | s2);
        final StringBuffer sb = new StringBuffer(128);
        for (int i=0; i<15; i++) {
            int tmp = buff[i] & 0xFF;
            if (tmp <= 15) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(tmp));
            if (i == 3) {
                sb.append('(');
            }
            else if (i == 7) {
                sb.append(')');
            }
            else {
                sb.append(' ');
            }
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("rtp header " + s + " = " + sb.toString());
        }
    }

    public synchronized void close() {
        if (!work && socket == null) {
            return;
        }
        work = false;
        if (socket != null) {
            socket.close();
        }
        socket = null;
        if (runThread != null) {
            try {
                runThread.join(1000L);
            }
            catch (InterruptedException ie) {}
        }
    }

}
