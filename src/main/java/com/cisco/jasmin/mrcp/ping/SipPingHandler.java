/*
 * Process-wide singleton that keeps one SipPingEntry per "host:port" target and decides for each
 * request whether to send a SIP OPTIONS ping or answer from the last result. Entries are found or
 * created under mLock. Each decision and state change is made while holding the entry's monitor,
 * the same one SipPingMessageImpl locks when it records a response. The local host, port and
 * transport set through the setters are read each time a new ping is sent.
 */
package com.cisco.jasmin.mrcp.ping;

import com.cisco.jasmin.impl.ds.log.Log;

import java.util.Calendar;
import java.util.HashMap;

public class SipPingHandler {

	private static SipPingHandler instance = null ;

	private SipPingHandler() {
	}

	private HashMap<String, SipPingEntry> map = new HashMap<String, SipPingEntry>();

	public static synchronized SipPingHandler getInstance() {
		if (instance == null) {
			instance = new SipPingHandler();
		}
		return (instance);
	} 

	/**
	 * Returns false only when cb has already been answered from a cached result; otherwise cb is
	 * queued on the entry for a later notification.
	 */
	public boolean sendOptions(String serverName,int port,SipPingRespIntf cb) {
		trace("sendOptions Enter") ;
		boolean handleBlocking = true;
		String key = serverName + COLON + port;
		SipPingEntry mEntry = getAndAddEntry(key, cb);
		synchronized (mEntry) {
			long   time   = 0;
			Calendar c = Calendar.getInstance();
			time       = c.getTimeInMillis();
			trace("sendOptions:Options state is " + mEntry.getState());
			// Checked first so that an outstanding ping is never duplicated, however old its
			// timestamp.
			if (mEntry.PENDING == mEntry.getState()) {
				trace("sendOptions:Options Transaction is pending No need to send new message");
				mEntry.addCallback(cb);
				handleBlocking = true;
			} else if (mEntry.INIT == mEntry.getState() || 
					(time - mEntry.getTimeStamp()) > ENTRY_VALID_TIME) {
				mEntry.addCallback(cb);
				if (true == sendOptionsForEntry(serverName, port, mEntry)) {
					handleBlocking = true;
					// If sending failed, the state and time stay as they were, so a later call tries
					// again.
					mEntry.setTimeStamp(time);
					// The timestamp records when the ping was sent, not when its answer arrived.
					mEntry.setState(mEntry.PENDING);
				} 
			} else if (mEntry.SUCCESS == mEntry.getState() || 
					mEntry.FAIL == mEntry.getState()) {
				// Example: a SUCCESS stamped at 100000 ms and a call at 120000 ms is 20000 ms old,
				// within the 30000 ms window, so the cached result is reported; at 131000 ms the
				// previous branch sends a new ping instead.
				refreshOptionsForValidEntry(cb, mEntry);
				handleBlocking = false;
			} else {
				trace("sendOptions Error Should never come here");
			}
		}
		return handleBlocking;
	}

	private SipPingEntry getAndAddEntry(String key, SipPingRespIntf cb) {
		SipPingEntry mEntry = null;
		synchronized (mLock) {
			mEntry = map.get(key);
			if (null == mEntry) {
				mEntry = new SipPingEntry();
				map.put(key, mEntry);
			} else {
				trace("getandAddEntry Entry present in map");
			}
		}
		return (mEntry);
	}

	private boolean sendOptionsForEntry(String serverName, int port,
			SipPingEntry mEntry) {
		trace("in sendOptionsForEntry(), serverName: " + serverName);
		SipPingMessageImpl handler = new SipPingMessageImpl(mEntry);
		return handler.sendOptions(serverName, port, transportType, localHost,
				localPort);
	}

	private void refreshOptionsForValidEntry(SipPingRespIntf cb, SipPingEntry mEntry) {
		trace("refreshOptionsForValidEntry Not Sending options");
		boolean isSuccess = true;
		if (mEntry.FAIL == mEntry.getState()) {
			isSuccess = false;
		}
		// Runs the callback on the caller's thread while the entry is still locked.
		cb.onPingResponse(isSuccess,SipPingEntry.VALID_ENTRY_STRING);
	}

	public void setTransportType(int transPortType) {
		this.transportType = transPortType;
	}

	public int getTransportType() {
		return (this.transportType);
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public int getLocalPort() {
		return (this.localPort);
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public String getLocalHost() {
		return (this.localHost);
	}

	private int    transportType;
	private int    localPort;
	private String localHost;

	/**
	 * The key must be in the "host:port" form that sendOptions builds; the next sendOptions for
	 * that target starts from a new INIT entry.
	 */
	public void removeEntry(String key) {
		SipPingEntry mEntry = null;
		synchronized (mLock) {
			mEntry = map.get(key);
			if (null != mEntry) {
				map.remove(key);
			} else {
				trace("getandAddEntry Entry Not present in map");
			}
		}
	}

	public SipPingEntry getEntry(String key) {
		SipPingEntry mEntry = null;
		synchronized (mLock) {
			mEntry = map.get(key);
			if (null == mEntry) {
				trace("getEntry Entry Not present in map");
			}
		}
		return (mEntry);
	}

	private void trace(String message) {
		if(Log.isEnabled(Log.DEBUG2)) {
			Log.debug(message);
		}
    }


    private static final long   ENTRY_VALID_TIME = 30000 ;
    private static final String COLON            = ":" ;
    private Object              mLock            = new Object();
}
