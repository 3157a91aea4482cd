/*
 * Models one telephone call as a set of connections and drives it through the IDLE, ACTIVE,
 * INACTIVE and INVALID states. Connections enter through addConnection, which registers the call
 * with the provider's call manager on the first one, and leave through removeConnection, which
 * caches an inactive event that checkInactive later delivers. A drop, either explicit through drop
 * or after a non-monitored call loses its last connection, runs through processCallDroppedEvent.
 * That method disconnects the connections, waits on a semaphore for checkInactive to signal
 * readiness, then invalidates the call and notifies listeners. Transfer and conference disconnects
 * that arrive before the matching consult event are queued and replayed once
 * processCallTransferredEvent or processCallConferencedEvent supplies it. The static init must run
 * before any constructor that draws a global call id from the generator.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;
import com.cisco.jasmin.Provider;
import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConferencedEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallEvent;
import com.cisco.jasmin.events.CallInactiveEvent;
import com.cisco.jasmin.events.CallTransferredEvent;
import com.cisco.jasmin.impl.CallListenersArray;
import com.cisco.jasmin.impl.MediaTerminalListenersArray;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallIdHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Call implementation.
 * <p/>
 * The local sequential number is a 32-bit integer: the upper 8 bits hold the
 * configured local node id minus one, the lower 24 bits hold a sequence
 * number of this node.
 */
public class CallImpl implements Call {

    //======================================
    // Static methods
    // - init()
    //======================================
    static void init(Configuration configuration) {
        // Must run before the public constructor and before the CME-mode path of the two-argument
        // constructor, since both call globalCallIdGenerator.getNext(); until then the generator
        // is null and those constructors throw NullPointerException.
        if (configuration == null) {
            throw new NullPointerException("illegal null configuration");
        }
        int id = configuration.getLocalNodeId();
        if (id > 0) {
            // Stores node id minus one in the top 8 bits, so id 1 gives prefix 0 and id 3 gives
            // 0x02000000. Only the low 8 bits of id - 1 survive the shift, so id 257 yields the
            // same prefix as id 1, and ids above 128 make the value negative. An id of zero or
            // less leaves the previous value, initially 0.
            localNodeId =  ( id -1 ) <<24;
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("Call.init id=" + id + ", setLocalNodeId="
                    + localNodeId + " [" + Integer.toHexString(localNodeId)
                    + ']');
        }
        // Each init call replaces the generator, which is built from the configured local MAC
        // address.
        globalCallIdGenerator = new GlobalCallIdGenerator(configuration
                .getLocalMACAddress());
    }

    //======================================
    // Static generator of numbers
    //======================================

    private static int currentSequenceNumber = 0;

    /**
     * ORed into every sequence number issued after init sets it; calls created earlier keep the
     * prefix they already got.
     */
    private static int localNodeId = 0;  // local node ID, shifted to the upper 8 bits


    private static GlobalCallIdGenerator globalCallIdGenerator = null;

    /**
     * Synchronized on the class so two concurrent constructions get distinct counter values, until
     * the 24-bit range wraps.
     */
    private static synchronized int nextSequenceNumber() {
        // The pre-increment makes the first result 1. The mask keeps only the low 24 bits, so
        // after 0x00FFFFFF the value wraps to 0 while the counter itself keeps growing. Example:
        // localNodeId 0x02000000 and counter 5 give 0x02000005.
        int tmp = ++currentSequenceNumber & 0x00ffffff;
        return tmp | localNodeId;
    }

    //==================================
    // Private non-static members
    //==================================
    private final int localSequentialNumber = nextSequenceNumber();
   
    /**
     * Stays empty until setUniqueId or the nine-argument place stores a value; used as the log
     * prefix in notifyAllListeners and handed to the local termination point.
     */
    private String uniqueId = "";
    
    private final ProviderImpl provider;
    /**
     * Set only through setParentGlobalCallId, which rejects null; otherwise it stays null.
     */
    private String parentGlobalCallId = null;
    /**
     * Holds one of the Call.Type constants and can be changed later through setType.
     */
    private int type = Call.Type.UNKNOWN;

    /**
     * Pairs the global call id with localSequentialNumber; equals and hashCode both delegate to
     * it.
     */
    private final CallIdImpl callIdImpl;

    private final ConnectionsArray connectionsArray = new ConnectionsArray();
    private final CallListenersArray callListenersArray = new CallListenersArray();
    /**
     * Created lazily by addMediaTerminalListener; while it is null, no media listeners are copied
     * onto new connections.
     */
    private MediaTerminalListenersArray mediaListenersArray = null;


    /**
     * Holds the SIP call id. Only the two-argument constructor generates one; the other
     * constructors leave it null until setId or the nine-argument place sets it. clearId resets it
     * to null, and isReadyToOffer needs it to be non-null.
     */
    private volatile String id = null;
    /**
     * The line and DN fields are set through setters that reject null, and are volatile so getters
     * can read them without the lock.
     */
    private volatile Line callingLine = null;
    private volatile Line calledLine = null;
    private volatile String originalCalledDN = null;
    private volatile String originalCallingDN = null;
    private volatile String lastRedirectedDN = null;

    /**
     * Goes from IDLE to ACTIVE on the first connection, from ACTIVE to INACTIVE when the last
     * connection leaves, from INACTIVE back to ACTIVE when a connection is added, and to INVALID
     * when a drop completes. Nothing in this class moves it away from INVALID.
     */
    private int state = Call.State.IDLE;

    /**
     * Only ever set to true. checkInactive uses it to decide whether an inactive call is kept or
     * dropped.
     */
    private volatile boolean monitored = false;

    // cached events:
    private CallAnsweredEvent answeredEvent = null;
    /**
     * Cached by removeConnection when the last connection leaves, and delivered at most once by
     * checkInactive; addConnection discards it if a connection returns first.
     */
    private CallInactiveEvent inactiveEvent = null;

    /**
     * Remembered so that a repeated transfer event on the surviving call is ignored.
     */
    private volatile CallTransferredEvent primaryTransferredEvent = null;
    /**
     * Set on the consult call. While it is null, drops and disconnects caused by a transfer are
     * postponed.
     */
    private volatile CallTransferredEvent consultTransferredEvent = null;
    /**
     * Set on a consult call of a conference. While it is null, every conference-caused disconnect
     * and drop on this call is postponed.
     */
    private volatile CallConferencedEvent consultConferencedEvent = null;

    /**
     * While true, processCallDroppedEvent and isPostponed queue nothing. drop sets it, and
     * processPostponedEvents sets it for the duration of a replay.
     */
    private boolean ignorePostponed = false;
    /**
     * Set by checkInactive after the inactive event is delivered and cleared by addConnection;
     * processCallDroppedEvent waits for it.
     */
    private boolean readyToDrop = false;
    /**
     * Created lazily. Holds CallConnectionEvent or CallDroppedEvent objects until the consult
     * event they wait for arrives.
     */
    private List postponedEvents = null;
    /**
     * A fresh zero-permit semaphore is created for each wait in waitRedayForDrop, and
     * checkInactive releases it.
     */
    private Semaphore dropSemaphore = null;

    private boolean ignoreConnectionActiveEvent = false;

    /**
     * Updated on every add and remove of a connection; volatile so getLastModifiedTimeMs can read
     * it without the lock.
     */
    private volatile long lastModifiedTimeMs = 0;
    
    private Map<String,String> headers=null;

    private ApplicationInfo appInfo = null;
    
    private String ccbProbeHeader = null;
    
    /**
     * -1 until setRtpPort is called; payLoadType uses the same default.
     */
    private int rtpPort=-1;
    
    private int payLoadType=-1;
    
    /**
     * The nine-argument place copies this onto the local termination point only when it is
     * non-null, so it must be set before that call.
     */
    private DsSipHeaderList sipheaderList=null;
    
    private DsMimeBody sipMimebody=null;
    

	@Override
	public DsSipHeaderList getSipheaderList() {
		return sipheaderList;
	}

	public void setSipheaderList(DsSipHeaderList sipheaderList) {
		this.sipheaderList = sipheaderList;
	}
	@Override
	public DsMimeBody getSipMimebody() {
		return sipMimebody;
	}

	public void setSipMimebody(DsMimeBody sipMimebody) {
		this.sipMimebody = sipMimebody;
	}

    public int getPayLoadType() {
		return payLoadType;
	}

	public void setPayLoadType(int payLoadType) {
		this.payLoadType = payLoadType;
	}


	public int getRtpPort() {
		return rtpPort;
	}

	public void setRtpPort(int rtpPort) {
		this.rtpPort = rtpPort;
	}

	 /**
	  * Null until setApplicationData(Map) is called. When it is set, the nine-argument place
	  * passes it to the termination point constructor, and setApplicationData(String, String)
	  * writes into it.
	  */
	 private Map<String,String> applicationData=null;
	 
	    private String mrcpMline=null;
	 
	 	private String mediaHost=null;
	    

    /**
     * Always throws, so subclasses must use a constructor that supplies a provider. The field
     * initializer has already drawn a sequence number before the throw.
     */
    protected CallImpl() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Adopts a caller-supplied global call id and leaves the SIP id null. Both provider and
     * globalCallId are required, and provider is checked first.
     */
    CallImpl(ProviderImpl provider, String globalCallId, int type) {
        if (provider == null) {
            throw new NullPointerException("illegal null provider");
        }
        this.provider = provider;
        if (globalCallId == null) {
            throw new NullPointerException("illegal null globalCallId");
        }
        this.type = type;
        this.callIdImpl = new CallIdImpl(globalCallId, localSequentialNumber); 
    }

    //=========================================================
    // Public Constructor
    // - creates a new call with a generated global call id
    //=========================================================
    public CallImpl(ProviderImpl provider, int type, CallListener listener) {
        if (provider == null) {
            throw new NullPointerException("illegal null provider");
        }
        this.provider = provider;
        // Requires init to have run. A null listener makes the constructor throw
        // NullPointerException from addCallListener.
        String globalCallId = globalCallIdGenerator.getNext();
     
        this.type = type;

        this.callIdImpl = new CallIdImpl(globalCallId, localSequentialNumber);
        addCallListener(listener);
    }

    CallImpl(ProviderImpl provider, int type) {
        if (provider == null) {
            throw new NullPointerException("illegal null provider");
        }
        this.provider = provider;
        // Generates a fresh SIP call id from the configured local host.
        this.id = DsSipCallIdHeader
                .reGenerate(provider.getConfiguration().getLocalHost());
        String globalCallId = null;
        // In CME mode the global call id comes from the generator and differs from the SIP id; in
        // every other mode the two are the same string.
        if (provider.getConfiguration().getMode() == Configuration.Mode.CME) {
            globalCallId = globalCallIdGenerator.getNext();
        } else {
            globalCallId = id;
        }
        this.type = type;

        this.callIdImpl = new CallIdImpl(globalCallId, localSequentialNumber);
    }


    //=============================================
    // methods of Call interface
    // - getCallingLine()
    // - getCalledLine()
    // - getOriginalCalledDN()
    // - getOriginalCallingDN()
    // - getLastRedirectedDN()
    // - getState()
    // - getType()
    // - getCallId()
    // - getParentGlobalCallId()
    // - getConnections()
    // - addCallListener()
    // - removeCallListener()
    // - addMediaTerminalListener()
    // - removeMediaTerminalListener()
    //=============================================
    @Override
    public Line getCallingLine() {
        return callingLine;
    }

    @Override
    public Line getCalledLine() {
        return calledLine;
    }

    @Override
    public String getOriginalCalledDN() {
        return originalCalledDN;
    }

    @Override
    public String getOriginalCallingDN() {
        return originalCallingDN;
    }

    @Override
    public String getLastRedirectedDN() {
        return lastRedirectedDN;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public Call.CallId getCallId() {
        return callIdImpl;
    }

    @Override
    public String getParentGlobalCallId() {
        return parentGlobalCallId;
    }

    @Override
    public Connection[] getConnections() {
        // Copies into a new Connection[] so callers get the interface type. ConnectionsArray
        // reports no connections as null, which becomes an empty array here.
        ConnectionImpl[] tmp = connectionsArray.getConnections();
        if (tmp == null) {
            return new Connection[0];
        }
        Connection[] connections = new Connection[tmp.length];

        System.arraycopy(tmp, 0, connections, 0, tmp.length);
        return connections;
    }

    @Override
    public boolean addCallListener(CallListener listener) {
        if (listener == null) {
            throw new NullPointerException("illegal null listener");
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " addCallListener " + listener);
        }
        // The boolean comes straight from CallListenersArray.
        return callListenersArray.addCallListener(listener);
    }

    /**
     * Used by setCallingLine, setCalledLine and createConnection to merge a line's listeners into
     * the call. A null array adds nothing, but a null element throws NullPointerException.
     */
    void addCallListeners(CallListener[] listeners) {
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                addCallListener(listeners[i]);
            }
        }
    }

    @Override
    public boolean removeCallListener(CallListener listener) {
      
    	if (listener == null) {
            throw new NullPointerException("illegal null listener");
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " removeCallListener " + listener);
        }
        return callListenersArray.removeCallListener(listener);
    }

    @Override
    public synchronized boolean addMediaTerminalListener
            (MediaTerminalListener listener) {
        if (listener == null) {
            throw new NullPointerException("illegal null listener");
        }
        // The array is created on the first registration; the method is synchronized so two
        // threads cannot create two arrays.
        if (mediaListenersArray == null) {
            mediaListenersArray = new MediaTerminalListenersArray();
        }
        boolean success = mediaListenersArray.addListener(listener);
        // When the array refuses the listener, existing connections are left untouched.
        if (!success) {
            return success;
        }
        // try to add the listener to all existent connections, if any
        ConnectionImpl[] cons = getConnectionsImpl();
        // Existing connections get the listener now; connections added later get it from
        // addConnection through addMediaTerminalListeners.
        if (cons != null) {
            for (int i = 0; i < cons.length; i++) {
                cons[i].getAbstractMediaTerminal().addMediaTerminalListener(
                        listener);
            }
        }
        return success;
    }

    @Override
    public synchronized boolean removeMediaTerminalListener
            (MediaTerminalListener listener) {
        if (listener == null) {
            throw new NullPointerException("illegal null listener");
        }
        // No listener was ever registered, so there is nothing to remove.
        if (mediaListenersArray == null) {
            return false;
        }
        boolean success = mediaListenersArray.removeListener(listener);
        if (!success) {
            return success;
        }
        // try to remove the listener from all existent connections, if any
        ConnectionImpl[] cons = getConnectionsImpl();
        if (cons != null) {
            for (int i = 0; i < cons.length; i++) {
                cons[i].getAbstractMediaTerminal().removeMediaTerminalListener(
                        listener);
            }
        }
        return success;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public String getId() {
        return id;
    }
    
    /**
     * The id is read again by place, when it builds the local termination point, and by
     * isReadyToOffer, which requires it to be non-null.
     */
    public void clearId() {
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " clearId=" + id);
        }
        id = null;
    }

    public String getGlobalCallId() {
        return callIdImpl.getGlobalCallId();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both depend only on callIdImpl, which keeps the two consistent.
        if (obj instanceof CallImpl) {
            CallImpl c = (CallImpl) obj;

            return this.callIdImpl.equals(c.callIdImpl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return callIdImpl.hashCode();
    }

   

    @Override
    public Connection[] place(Line from, String to,
                              MediaTerminal mediaTerminal) {
        if (from == null) {
            throw new NullPointerException("illegal null source line");
        }
        if (to == null) {
            throw new NullPointerException("illegal null destination dn");
        }
        if (mediaTerminal == null) {
            throw new NullPointerException("illegal null mediaTerminal");
        }
        // Only a local line can originate a call, and only on a call still in IDLE.
        if (from instanceof LocalLineImpl) {
            if (getState() != Call.State.IDLE) {
                throw new IllegalArgumentException(toString() +
                        " illegal call state");
            }
            // 0. make cons array
            Connection[] cons = new Connection[2];

            // 1. create remote line and remote connection
            AbstractLine toLine =
                    (AbstractLine) provider.getLine(to);
            // The destination gets a RemoteMediaTerminal and no signaling controller, so
            // createConnection gives it a DummySignalingController.
            RemoteMediaTerminal rmt = new RemoteMediaTerminal
                    (provider, toLine.getDN());
            cons[1] = createConnection(toLine,
                    Connection.State.IDLE,
                    null, rmt, true);

            // 2. create local termination point and local line connection
            LocalTerminationPointImpl ltp = new LocalTerminationPointImpl
                    (provider, from.getDN(), rmt, id);
            // The caller's media terminal must be an AbstractMediaTerminal, or the cast throws
            // ClassCastException. The termination point receives the remote terminal and the
            // call's SIP id.
            cons[0] = createConnection(from,
                    Connection.State.IDLE,
                    ltp, (AbstractMediaTerminal) mediaTerminal,
                    true);

            // 3. Set attributes such as callingLine, originalCalledDN
            // calledLine and originalCallingDN
            setCallingLine(from);
            // Setting the calling and called lines also merges their call listeners into this
            // call.
            setOriginalCallingDN(from.getDN());
            setCalledLine(toLine);
            setOriginalCalledDN(toLine.getDN());

            // 4. make actual call
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(toString() + " try to place call "
                        + "from " + from.toString() + " to " + to);
            }
            // Signaling starts only after both connections and all line attributes are in place.
            ltp.connect(to);

            // Index 0 holds the local connection and index 1 the remote one.
            return cons;
        } else {
            throw new IllegalArgumentException(from.toString() +
                    " is not local line");
        }
    }

   
    @Override
    public Connection place(Line from, String to, String remoteHost,
            int clientRtpPort, int codec, String sdp,String uniqueId,int destPort,String sessionxml) {
    	// Unlike the three-argument place, this one takes no media terminal; it builds one below
    	// from the local host, a single codec and clientRtpPort.
    	if(Log.isEnabled(Log.DEBUG1)) {
    		Log.debug(this.toString() + "MRCPV2 Outgoing call");
    	}
        if (from == null) {
            throw new NullPointerException("illegal null source line");
        }
        if (to == null) {
            throw new NullPointerException("illegal null destination dn");
        }
        if (from instanceof LocalLineImpl) {
            if (getState() != Call.State.IDLE) {
                throw new IllegalArgumentException(this.toString() +
                        " illegal call state");
            }
            // The unique id is stored on the call, copied to the termination point, and used as
            // the log prefix in notifyAllListeners.
            this.uniqueId=uniqueId;
            // 0. make cons array
            Connection[] cons = new Connection[2];
            // The SIP id is overwritten with the global call id, so the termination point and the
            // log line below both use it.
            this.id = this.callIdImpl.getGlobalCallId();

            // 1. create remote line and remote connection            
            AbstractLine toLine =
                    (AbstractLine) provider.getLine(to);
           
           
            RemoteMediaTerminal rmt = new RemoteMediaTerminal
                    (provider, toLine.getDN());
            cons[1] = createConnection(toLine,
                    Connection.State.IDLE,
                    null, rmt, true);

            // 2. create local termination point and local line connection
            LocalTerminationPointImpl ltp = this.applicationData==null ? 
            		new LocalTerminationPointImpl(provider, from.getDN(), rmt, id) : new LocalTerminationPointImpl(provider, from.getDN(), rmt, id,this.applicationData);
            // applicationData, if it was set beforehand, went into the constructor above. The
            // unique id, SIP headers and MIME body are copied only here, so they must be set on
            // the call before place.
            ltp.setUniqueId(this.uniqueId);
            if(sipheaderList!=null){
            	ltp.setSipheaderList(sipheaderList);
            		
            }
            if(sipMimebody!=null){
            	ltp.setSipMimebody(sipMimebody);
            }
            LocalMediaTerminal mediaTerminal=new LocalMediaTerminal(provider);
            
            mediaTerminal.setHost(this.provider.getConfiguration().getLocalHost());
            
            // Exactly one codec is offered; for example, codec 0 becomes the array {0}.
            int [] mtCodec=new int[1];
            mtCodec[0]=codec;
            mediaTerminal.setCodecs(mtCodec);
            
            mediaTerminal.setPort(clientRtpPort);
            
            cons[0] = createConnection(from,
                    Connection.State.IDLE,
                    ltp, mediaTerminal,
                    true);

            // 3. Set attributes such as callingLine, originalCalledDN
            // calledLine and originalCallingDN
             setCallingLine(from);
             setOriginalCallingDN(from.getDN());
             setCalledLine(toLine);
             setOriginalCalledDN(toLine.getDN());

            // For to "1000" and remoteHost "hostA", the request URI is "sip:1000@hostA".
            String uri = "sip:" + to + "@" + remoteHost;
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(ltp.getUniqueId() + "NEW_OUTBOUND CallId = " + this.id
                        + " Remote = " + uri);
            }
            // 4. make actual call
            ltp.connect(uri,sdp,destPort,sessionxml);
            // Only the local connection is returned; the remote one stays reachable through
            // getConnections.
            return cons[0];

        } else {
            throw new IllegalArgumentException(from.toString() +
                    " is not local line");
        }
    }

    //=============================================
    // package-protected methods

    // - drop()
    // - setParentGlobalCallId()
    // - setType()
    // - setCallingLine()
    // - setCalledLine()
    // - setOriginalCalledDN()
    // - setOriginalCallingDN()
    // - setId()

    // - isMonitored()
    // - setMonitored()
    //=============================================


    void drop(int cause) {
        // An INVALID call has already finished its drop, so calling drop again does nothing.
        if (state == Call.State.INVALID) {
            return;
        }
        // Makes the drop below go through at once, even when its cause is TRANSFER or CONFERENCE
        // and no consult event has arrived.
        ignorePostponed = true;
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " dropped, cause=" +
                    CallDroppedEvent.Cause.toString(cause));
        }
        // try to drop all local connections, if any
        ConnectionImpl[] cons = getConnectionsImpl();
        // Only connections with a local signaling controller are disconnected here, using cause,
        // -1 and null. Every connection then gets a disconnected event from
        // processCallDroppedEvent.
        if (cons != null) {
            for (int i = 0; i < cons.length; i++) {
                // Any exception from one connection is swallowed, so the loop still reaches the
                // rest and the call is still dropped.
                try {
                    SignalingController signalingController =
                            cons[i].getSignalingController();
                    if (signalingController.isLocal()) {
                        if (Log.isEnabled(Log.DEBUG1)) {
                            Log.debug1("CallImpl.drop try to disconnect "
                                    + "local " + signalingController);
                        }
                        signalingController.disconnect(cause, -1, null);
                    }
                } catch (Exception e) {
                }
            }
        }
        // drop call itself
        CallDroppedEvent cdEvent = new CallDroppedEvent(this, cause,
                "call dropped");
        // This can block for up to 10000 ms, waiting for readiness to drop, before the call is
        // invalidated.
        processCallDroppedEvent(cdEvent);
    }

    void setParentGlobalCallId(String parentGlobalCallId) {
        if (parentGlobalCallId == null) {
            throw new NullPointerException("illegal null parentGlobalCallId");
        }
        this.parentGlobalCallId = parentGlobalCallId;
    }

    void setType(int type) {
        this.type = type;
    }

    /**
     * The new line's listeners are added; those of a line set earlier are not removed.
     */
    void setCallingLine(Line callingLine) {
        if (callingLine == null) {
            throw new NullPointerException("illegal null callingLine");
        }
        this.callingLine = callingLine;
        addCallListeners(callingLine.getCallListeners());
    }

    void setCalledLine(Line calledLine) {
        if (calledLine == null) {
            throw new NullPointerException("illegal null calledLine");
        }
        this.calledLine = calledLine;
        addCallListeners(calledLine.getCallListeners());
    }

    void setOriginalCalledDN(String originalCalledDN) {
        if (originalCalledDN == null) {
            throw new NullPointerException
                    ("illegal null originalCalledDN");
        }
        this.originalCalledDN = originalCalledDN;
    }

    void setOriginalCallingDN(String originalCallingDN) {
        if (originalCallingDN == null) {
            throw new NullPointerException
                    ("illegal null originalCallingDN");
        }
        this.originalCallingDN = originalCallingDN;
    }

    /**
     * Public, unlike the other DN setters, but with the same null check.
     */
    public void setLastRedirectedDN(String lastRedirectedDN) {
        if (lastRedirectedDN == null) {
            throw new NullPointerException
                    ("illegal null lastRedirectedDN");
        }
        this.lastRedirectedDN = lastRedirectedDN;
    }

    void setId(String id) {
        if (id == null) {
            throw new NullPointerException("illegal null id");
        }
        this.id = id;
    }

    boolean isMonitored() {
        return monitored;
    }

    /**
     * Logs only on the first transition from false to true.
     */
    synchronized void setMonitored() {
        if (!monitored && Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " setMonitored=true");
        }
        monitored = true;
    }

    /**
     * Returns whatever ConnectionsArray hands back; this class treats null as "no connections".
     */
    public ConnectionImpl[] getConnectionsImpl() {
        return connectionsArray.getConnections();
    }

    @Override
    public String toString() {
        // Reads state and connections without taking the lock, and is used in log and exception
        // messages. The sequence number prints in decimal, so 0x02000005 appears as 33554437.
        StringBuffer sb = new StringBuffer(256);
        sb.append('[')
                .append(provider.getName()).append("-Call-")
                .append(Integer.toString(localSequentialNumber))
                .append(", GCID=")
                .append(callIdImpl.getGlobalCallId())
                .append(", state=")
                .append(Call.State.toString(state))
                .append(", CallConns=(");
        ConnectionImpl[] connections = connectionsArray.getConnections();
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                // Each connection starts on its own log line.
                sb.append(Log.LINE_SEPARATOR)
                        .append("Conn[" + i + "]=")
                        .append(connections[i]);
            }
        }
        sb.append(")]").append(Log.LINE_SEPARATOR);
        return sb.toString();
    }


    synchronized void addConnection(ConnectionImpl connection) {
        if (connection == null) {
            throw new NullPointerException("illegal null connection");
        }
        // An INVALID call accepts no new connections.
        if (getState() == Call.State.INVALID) {
            throw new IllegalArgumentException(this.toString() +
                    " is INVALID");
        }
        if (Log.isEnabled(Log.DEBUG3)) {
            Log.debug3(toString() + " add connection " + connection);
        }
        // A new connection invalidates the cached answer and any pending inactive notification. It
        // also marks the call as not ready to drop, so a later waitRedayForDrop will block again.
        answeredEvent = null;
        inactiveEvent = null;
        readyToDrop = false;
        connectionsArray.addConnection(connection);
        lastModifiedTimeMs = System.currentTimeMillis();
        // The local variable shadows the field and holds the state before this addition, so the
        // IDLE test below still sees IDLE after the field has become ACTIVE.
        int state = getState();
        if (state == Call.State.INACTIVE || state == Call.State.IDLE) {
            this.state = Call.State.ACTIVE;
        }
        // Only the first connection of a fresh call registers it with the call manager. Locking
        // the call manager makes the lookup and the put one step; that lock is taken while this
        // call's lock is held.
        if (state == Call.State.IDLE) {
            CallManager callManager = provider.getCallManager();
            synchronized (callManager) {
                CallImpl tmp = callManager
                        .getCallByGlobalCallId(this.getGlobalCallId());
                if (tmp == null) {
                    callManager.put(this);
                } else if (tmp != this) {
                    // Another call object already owns this global call id in the call manager.
                    throw new IllegalArgumentException(
                            "Call manager already has " + tmp +
                                    " so it can not add " + this.toString());
                }
            }
        }
        // Copies every registered media listener onto the new connection's terminal.
        addMediaTerminalListeners(connection.getAbstractMediaTerminal());
    }

    void addMediaTerminalListeners(AbstractMediaTerminal mediaTerminal) {
        if (mediaTerminal == null) {
            throw new NullPointerException("illegal null connection");
        }
        // Returns early when no media listener was ever registered or the array holds none.
        if (mediaListenersArray == null) {
            return;
        }
        MediaTerminalListener[] lsts = mediaListenersArray.getListeners();
        if (lsts == null) {
            return;
        }
        for (int i = 0; i < lsts.length; i++) {
            mediaTerminal.addMediaTerminalListener(lsts[i]);
        }
    }


    synchronized void removeConnection(ConnectionImpl connection,
                                                    int cause) {
        if (connection == null) {
            throw new NullPointerException("illegal null connection");
        }
        // A connection that does not belong to the call is logged and ignored, with no state
        // change.
        boolean success = connectionsArray.removeConnection(connection);
        if (!success) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(toString() + ", remove connection " +
                        connection + " does NOT belong to the call");
            }
            return;
        }
        // The cached answer is discarded so a later answered event reaches listeners again.
        answeredEvent = null;
        lastModifiedTimeMs = System.currentTimeMillis();
        ConnectionImpl[] conns = connectionsArray.getConnections();
        // ConnectionsArray reports no connections as null, which marks this as the last
        // connection.
        boolean lastConnection = (conns == null);
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + ", remove connection " +
                    connection.getLine().getDN() +
                    ", last=" + lastConnection);
        }
        // 223: invalid, 222: inactive
        if (state != Call.State.INVALID && state != Call.State.INACTIVE) {
            // Only a call that is not already INACTIVE or INVALID changes state or schedules
            // anything here.
            if (lastConnection) {
                state = Call.State.INACTIVE;
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug1(toString() +
                            " change state to inactive, because " +
                            "last connection has been removed");
                }
                // The event is only stored here; checkInactive delivers it and decides whether to
                // drop the call.
                inactiveEvent = new CallInactiveEvent(
                        this, cause, "last connection has been removed");
            } else {
                // a call left with a single connection is dropped after a timeout
                if (conns.length == 1) {
                    // Example: removing one of three connections leaves two and schedules nothing,
                    // while removing the next leaves one and schedules the task. A negative
                    // timeout disables the task; zero or more schedules it.
                    int timeout = provider.getConfiguration()
                            .getDropCallWithOneConnectionTimeoutSec();
                    if (timeout >= 0) {
                        DropCallWithOneConnectionTask task = new DropCallWithOneConnectionTask
                                (this, timeout);
                        if (Log.isEnabled(Log.DEBUG1)) {
                            Log.debug1(task.toString() + "created, " +
                                    "schedule after " + timeout + " sec.");
                        }
                        this.getProviderImpl().schedule(task,
                                timeout, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

   

    boolean checkInactive() {
        CallInactiveEvent ciEvent = null;
        synchronized (this) {
            // Returns false when nothing is pending: no cached inactive event, connections have
            // come back, or the call is already INVALID.
            if (inactiveEvent == null) {
                return false;
            }
            if (connectionsArray.getConnections() != null) {
                return false;
            }
            if (state == Call.State.INVALID) {
                return false;
            }
            // Taking and clearing the event under the lock means it is delivered once, even if
            // several threads call this.
            ciEvent = inactiveEvent;
            inactiveEvent = null;
        }
        // Listeners are notified outside the lock.
        notifyAllListeners(ciEvent);
        synchronized (this) {
            // The flag is set and the semaphore released under the same lock that waitRedayForDrop
            // uses to test the flag and create the semaphore. A waiting drop therefore either sees
            // the flag or gets the permit.
            readyToDrop = true;
            if (dropSemaphore != null) {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(this.toString() + " release dropSemaphore");
                }
                dropSemaphore.release();
            }
        }
        // A monitored call stays INACTIVE and the method returns true; a non-monitored one is
        // dropped below and the method returns false.
        if (this.isMonitored()) {
            return true;
        }
        // drop non-monitored call when there are no more connections
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("Drop NON-monitored " + this.toString() +
                    " because it has zero connections");
        }
        // The drop carries the cause of the inactive event.
        CallDroppedEvent cdEvent = new CallDroppedEvent(this,
                ciEvent.getCause(), "no connections in the call");
        processCallDroppedEvent(cdEvent);
        return false;
    }



    public void processCallDroppedEvent(CallDroppedEvent event) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        // Only the call named in the event may process it.
        if (event.getCall() != this) {
            throw new IllegalArgumentException("illegal event " +
                    event.getCall() + " to process callDropped on " +
                    this.toString());
        }
        ConnectionImpl[] connections = null;
        synchronized (this) {
            // A drop that has already completed is not repeated.
            if (state == Call.State.INVALID) {
                return;
            }
            // A transfer or conference drop that arrives before this call has its consult
            // transferred or conferenced event is queued, and processPostponedEvents replays it.
            // drop and the replay set ignorePostponed to bypass this.
            if (!ignorePostponed) {
                if (event.getCause() == CallDroppedEvent.Cause.TRANSFER
                        && consultTransferredEvent == null) {
                    addPostponedEvent(event);
                    return;
                } else if (event.getCause() == CallDroppedEvent.Cause.CONFERENCE
                        && consultConferencedEvent == null) {
                    addPostponedEvent(event);
                    return;
                }
            }
            // Connections are copied under the lock, and each gets its disconnected event outside
            // it.
            connections = connectionsArray.getConnections();
            int connLen = connections == null ? 0 : connections.length;
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(this.toString() + " dropped, connLen=" +
                        connLen);
            }
        }
        // dispatch disconnected events to all connections
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                // Each disconnected event copies the drop's cause and source, and uses
                // UNKNOWN_DISCONNECT as its type.
                CallConnectionDisconnectedEvent ccdEvent =
                        new CallConnectionDisconnectedEvent
                                (connections[i], event.getCause(), CallConnectionDisconnectedEvent.DisconnectType.UNKNOWN_DISCONNECT,
                                        event.getSource());
                connections[i].dispatchEvent(ccdEvent);
            }
        }
        // Waits up to 10000 ms for checkInactive to mark the call ready. The result is ignored, so
        // the drop goes on after the timeout.
        waitRedayForDrop(10000);

     
        synchronized (this) {
            // Another thread may have completed the drop during the wait, so the state is checked
            // again.
            if (state == Call.State.INVALID) {
                return;
            }
            // remove the call from the call manager and invalidate it
            provider.getCallManager()
                    .removeCallByGlobalCallId(this.getGlobalCallId());
            // Removal from the call manager and the move to INVALID happen together under the
            // lock. After that, listeners receive the dropped event and are then cleared, so it is
            // the last event they get from this call.
            state = Call.State.INVALID;
        }
        // dispatch event to all registered listeners
        notifyAllListeners(event);
        // clear all listeners
        callListenersArray.clear();
    }

    private boolean waitRedayForDrop(long delay) {
        synchronized (this) {
            // Returns at once if checkInactive has already marked the call ready.
            if (readyToDrop) {
                return true;
            }
            // A new zero-permit semaphore is created for each wait.
            dropSemaphore = new Semaphore(0);
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() + " wait for readyToDrop, delay="
                    + delay);
        }
        boolean acquired = false;
        // An interrupt ends the wait early and counts as not acquired.
        try {
            acquired = dropSemaphore.tryAcquire(delay,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(this.toString() +
                        " wait for readyToDrop, got " +
                        "InterruptedException " + ie);
            }
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() +
                    " wait for readyToDrop, dropSemaphore.attempt()=" +
                    acquired);
        }
        // A timeout is passed to Log.log whatever the debug level.
        if (!acquired) {
            Log.log(this.toString() + " dropSemaphore. is NOT acquired");
        }
        return acquired;
    }

    public void processCallAnsweredEvent(CallAnsweredEvent event) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        synchronized (this) {
            if (state == Call.State.INVALID) {
                return;
            }
            // Only the first answered event since the last add or remove of a connection reaches
            // listeners; repeats are discarded.
            if (answeredEvent != null) {
                return;
            }
            answeredEvent = event;
        }
        notifyAllListeners(event);
    }

    void processCallTransferredEvent(CallTransferredEvent event,
                                     CallListener[] listeners) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        if (listeners == null) {
            throw new NullPointerException("illegal null listeners");
        }
        // The event must name this call as the surviving call. Listeners come from the caller
        // rather than from this call.
        if (event.getSurvivedCall() != this) {
            throw new IllegalArgumentException("Invalid survival call: "
                    + "this=" + this.toString() + ", " +
                    "event.survivedCall=" + event.getSurvivedCall());
        }
        synchronized (this) {
            // An event equal to the last one processed as primary is ignored, so a repeated
            // delivery notifies listeners only once.
            if (primaryTransferredEvent != null
                    && primaryTransferredEvent.equals(event)) {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2("Primary " + this.toString() +
                            " already processed " + event);
                }
                return;
            }
            primaryTransferredEvent = event;
        }
        notifyAllListeners(event, listeners);
        // Postponed events of the surviving call are replayed after the listeners hear of the
        // transfer.
        processPostponedEvents();
        // also process event on consult call 
        CallImpl consultCall = (CallImpl) event.getConsultCall();
        // Without a consult call, the work ends here.
        if (consultCall == null) {
            return;
        }
        // The consult call records the event and replays its own postponed disconnects and drop.
        consultCall.processCallTransferredEvent(event);
    }

    private void processCallTransferredEvent(CallTransferredEvent event) {
        synchronized (this) {
            // A repeat of the event already recorded on the consult call is ignored.
            if (consultTransferredEvent != null
                    && consultTransferredEvent.equals(event)) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug1("Consult " + this.toString() +
                            " already processed " + event);
                }
                return;
            }
            // Once this is set, later transfer-caused drops on this call go through without being
            // postponed.
            consultTransferredEvent = event;
        }
        processPostponedEvents();
    }

    void processCallConferencedEvent(CallConferencedEvent event,
                                     CallListener[] listeners) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        if (listeners == null) {
            throw new NullPointerException("illegal null listeners");
        }
        if (event.getSurvivedCall() != this) {
            throw new IllegalArgumentException("Invalid survival call: "
                    + "this=" + this.toString() + ", " +
                    "event.survivedCall=" + event.getSurvivedCall());
        }
        // There is no duplicate check here, so repeated events reach the given listeners each
        // time; each consult call filters repeats itself.
        notifyAllListeners(event, listeners);
        // also process event on consult call 
        String[] allIds = event.getAllGlobalCallIds();
        for (int i = 0; i < allIds.length; i++) {
            String consultGlobalCallId = allIds[i];
            // The surviving call's own id is skipped, and ids with no call in the call manager are
            // ignored.
            if (consultGlobalCallId.equals(this.getCallId()
                    .getGlobalCallId())) {
                continue;
            }
            CallImpl consultCall = provider.getCallManager()
                    .getCallByGlobalCallId(consultGlobalCallId);
            if (consultCall != null) {
                consultCall.processCallConferencedEvent(event);
            }
        }
    }

    private void processCallConferencedEvent(CallConferencedEvent event) {
        synchronized (this) {
            if (consultConferencedEvent != null
                    && consultConferencedEvent.equals(event)) {
                if (Log.isEnabled(Log.DEBUG1)) {
                    Log.debug1("Consult " + this.toString() +
                            " already processed " + event);
                }
                return;
            }
            // Once this is set, conference-caused disconnects of participants named in the event
            // pass isPostponed.
            consultConferencedEvent = event;
        }
        processPostponedEvents();
    }

    /**
     * A true result means the event has been queued here and processPostponedEvents will dispatch
     * it later; false means the caller handles it now. Causes other than TRANSFER and CONFERENCE
     * are never postponed.
     */
    synchronized boolean isPostponed(CallConnectionDisconnectedEvent event) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        if (ignorePostponed) {
            return false;
        }
        if (event.getCause() == CallConnectionDisconnectedEvent.Cause.TRANSFER) {
            return isPostponedForTransfer(event);
        } else if (event.getCause() == CallConnectionDisconnectedEvent.Cause.CONFERENCE) {
            return isPostponedForConference(event);
        }
        return false;
    }

    private synchronized boolean isPostponedForTransfer
            (CallConnectionDisconnectedEvent event) {
        // A transfer disconnect is postponed only until either transferred event is known on this
        // call.
        if (consultTransferredEvent != null) {
            return false;
        }
        if (primaryTransferredEvent != null) {
            return false;
        }
        this.addPostponedEvent(event);
        return true;
    }

    private synchronized boolean isPostponedForConference
            (CallConnectionDisconnectedEvent event) {
        // Example: with participants {"1001", "1002"}, a disconnect on line "1001" passes, while
        // one on "1003" is queued. With no consult conferenced event yet, every conference
        // disconnect is queued.
        String dn = event.getConnection().getLine().getDN();
        if (consultConferencedEvent != null) {
            String[] participants = consultConferencedEvent.getAllParticipants();
            if (participants != null) {
                for (int i = 0; i < participants.length; i++) {
                    if (participants[i] != null
                            && participants[i].equals(dn)) {
                        return false;
                    }
                }
            }
        }
        this.addPostponedEvent(event);
        return true;
    }

    private synchronized void addPostponedEvent(CallEvent event) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        // Created lazily with room for three events.
        if (postponedEvents == null) {
            postponedEvents = new ArrayList(3);
        }
        // Log.log is called for every postponement, in addition to the debug line.
        Log.log("=========>>>>>>> Postpone " + event);
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() + " ADD postponed " + event);
        }
        postponedEvents.add(event);
    }

    private void processPostponedEvents() {
        CallEvent[] events = null;
        synchronized (this) {
            if (postponedEvents == null || postponedEvents.size() == 0) {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(this.toString() + " NO postponed Events");
                }
                return;
            }
            // Events are copied and the list is cleared under the lock, so events queued during
            // the replay stay in the list.
            events = (CallEvent[]) postponedEvents.toArray(
                    new CallEvent[postponedEvents.size()]);
            postponedEvents.clear();
            // Set before the replay so that re-dispatched events are not postponed again.
            ignorePostponed = true;
        }
        if (events == null) {
            return;
        }
        for (int i = 0; i < events.length; i++) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(this.toString() +
                        " try to process postponed " + events[i]);
            }
            // Connection events go back through their connection's dispatchEvent. Dropped events
            // go through processCallDroppedEvent, which can block for up to 10000 ms. Any other
            // type throws IllegalArgumentException.
            if (events[i] instanceof CallConnectionEvent) {
                CallConnectionEvent event = (CallConnectionEvent) events[i];
                ConnectionImpl conn = (ConnectionImpl) event.getConnection();
                conn.dispatchEvent(event);
            } else if (events[i] instanceof CallDroppedEvent) {
                CallDroppedEvent event = (CallDroppedEvent) events[i];
                processCallDroppedEvent(event);
            } else {
                throw new IllegalArgumentException(events[i].toString());
            }
        }
        synchronized (this) {
            // Events queued while the replay ran are only logged here; they remain in the list.
            if (postponedEvents.size() != 0) {
                Log.log("====!!!!!!=====>>>>> " + this.toString() +
                        " processPostponedEvents(), " +
                        "postponedEvents.size()=" +
                        postponedEvents.size() +
                        Log.LINE_SEPARATOR + postponedEvents);
            }
        }
        // Re-enables postponing once the replay is done.
        ignorePostponed = false;
    }




    /**
     * Uses this call's current listeners.
     */
    void notifyAllListeners(CallEvent event) {
        this.notifyAllListeners(event, callListenersArray.getCallListeners());
    }

    void notifyAllListeners(CallEvent event,
                            CallListener[] callListeners) {
        if (event == null) {
            throw new NullPointerException("illegal null event");
        }
        // Nothing is dispatched when the array is null or empty.
        if (callListeners == null || callListeners.length == 0) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1("[CALLID=" + uniqueId + "] " + "NO listeners to dispatch event=" + event.getId());
            }
            return;
        }
        for (int i = 0; i < callListeners.length; i++) {
            if (Log.isEnabled(Log.DEBUG1)) {
                Log.debug1("[CALLID=" + uniqueId + "] " + "CallImpl:notifyAllListeners: dispatch event=" + event.getId()+ " to listeners");
            }
            try {
                // Each listener receives the event through the event's own dispatch method.
                event.dispatch(callListeners[i]);
            } catch (Exception e) {
                // a failing listener must not stop dispatching to the others
                Log.log("CALL_DISPATCH_EVENT_ERROR",
                        new Object[]{this, event, callListeners[i], e});
            }
        }
    }

    // package-protected
    CallListener[] getCallListeners() {
        return callListenersArray.getCallListeners();
    }

    //=============================================
    // connection helpers

    // - createConnection()
    // - getConnectionByDN()
    //=============================================

    public ConnectionImpl createConnection(Line line,
                                           int state,
                                           AbstractSignalingController sc,
                                           AbstractMediaTerminal mt,
                                           boolean addToCall) {
        if (line == null) {
            throw new NullPointerException("illegal null line");
        }
        // A null media terminal or signaling controller is replaced by a dummy, so every
        // connection has both.
        if (mt == null) {
            mt = new DummyMediaTerminal(provider);
        }
        if (sc == null) {
            sc = new DummySignalingController(provider, line.getDN());
        }
        ConnectionImpl conn = new ConnectionImpl
                (provider, this, line, state, sc, mt, addToCall);
        // The line's call listeners are merged into the call; addToCall is passed to
        // ConnectionImpl unchanged.
        addCallListeners(line.getCallListeners());
        return conn;
    }

    public ConnectionImpl getConnectionByDN(String dn) {
        return connectionsArray.getConnectionByDN(dn);
    }

    synchronized boolean isReadyToOffer(ConnectionImpl conn,
                                                     boolean fromInvite) {
        if (conn == null) {
            throw new NullPointerException("Illegal null conn");
        }
        // Outside CME mode, and for non-local lines, the answer is always true.
        if (provider.getConfiguration().getMode() != Configuration.Mode.CME) {
            return true;
        }
        AbstractLine connLine = (AbstractLine) conn.getLine();
        if (!connLine.isLocal()) {
            return true;
        }
        // Records which path is calling: the INVITE or the offered event.
        if (fromInvite) {
            conn.setInviteProcessed();
        } else {
            conn.setOfferedEventProcessed();
        }
        // In CME mode a local connection is ready only when the call is monitored, has a SIP id,
        // and the connection itself reports ready.
        if (this.isMonitored() && id != null
                && conn.isReadtToOffer()) {
            // POSITIVE_ANSWER
            return true;
        }
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString() + conn + Log.LINE_SEPARATOR
                    + " is NOT ready for Offer: isMonitored="
                    + this.isMonitored()
                    + ", id=" + id);
        }
        return false;
    }

    boolean isIgnoreConnectionActiveEvent() {
        return ignoreConnectionActiveEvent;
    }

    /**
     * Only stores the flag; package code reads it through isIgnoreConnectionActiveEvent.
     */
    public void setIgnoreConnectionActiveEvent(boolean value) {
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(this.toString()
                    + " setIgnoreConnectionActiveEvent to " + value);
        }
        ignoreConnectionActiveEvent = value;
    }

    public int getLocalSequentialNumber() {
        return localSequentialNumber;
    }

    long getLastModifiedTimeMs() {
        return lastModifiedTimeMs;
    }

    ProviderImpl getProviderImpl() {
        return provider;
    }

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public ApplicationInfo getAppicationInfo() {
		return appInfo;
	}
	
	public void setApplicationInfo(ApplicationInfo app){
		 this.appInfo = app;
	}

	public void setCcbProbeHeader(String probeHeader) {
		this.ccbProbeHeader = probeHeader;
	}
	
	@Override
	public String getCcbProbeHeader() {
		return this.ccbProbeHeader;
	}

	@Override
	public String getUniqueId() {
		return this.uniqueId;
	}

	public void setUniqueId(String mUniqueId) {
		this.uniqueId = mUniqueId;
	}
	
	/**
	 * Needs a map set earlier through setApplicationData(Map); while the field is null, the put
	 * throws NullPointerException. The value lands in the caller's map, which is held by
	 * reference.
	 */
	public void setApplicationData(String appDataName,String appDataValue) {
		this.applicationData.put(appDataName, appDataValue);
	}
	/**
	 * Same precondition as the setter: with no map set, the get throws NullPointerException.
	 */
	public String getApplicationData(String appDataName) {
		return this.applicationData.get(appDataName);
	}
	
	/**
	 * Held by reference. It must be set before the nine-argument place for the termination point
	 * to receive it.
	 */
	public void setApplicationData(Map<String,String> appData) {
		this.applicationData=appData;
	}

	public Map<String,String> getApplicationData() {
		return this.applicationData;
	}
	public void setMrcpMline(String mrcpMline) {
		this.mrcpMline = mrcpMline;
	}
	
	public String getMrcpMline() {
		return mrcpMline;
	}

	public String getMediaHost() {
		return mediaHost;
	}

	public void setMediaHost(String mediaHost) {
		this.mediaHost = mediaHost;
	}

	@Override
	public Connection place(Line from, String to, String remoteHost,
			int clientRtpPort, int codec, String sdp, String id) {
		// Delegates with destPort 0 and sessionxml null; the id argument becomes the unique id.
		return place(from, to, remoteHost, clientRtpPort, codec, sdp, id, 0, null);
	}
}
