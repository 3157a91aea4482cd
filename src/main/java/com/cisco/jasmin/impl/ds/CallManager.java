package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.impl.ds.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>CallManager</code>.
 * 
 */
public class CallManager {
	/** storage for calls: map {globalCallId (String) -> Call} */
	private final Map calls = new HashMap(103);
	/**
	 * Keyed by the global call id string; put() refuses a second call with the same id, so each id
	 * maps to at most one call.
	 */
	private final ProviderImpl provider;


	/**
   * For CallManager, it does not need no argument constructor
   * 
   * @throw IllegalStateException
   */
	protected CallManager() {
		// Always throws, so a CallManager cannot exist without an owning provider.
		throw new IllegalStateException("invalid constructor");
	}

	/**
	 * Constructs CallManager.
	 * 
	 * @param provider
	 *          the owning provider.
	 */
	CallManager(ProviderImpl provider) {
		if(provider == null)
			throw new NullPointerException("illegal null provider");
		this.provider = provider;
	}


	/**
	 * gets Call by GlobalCallId
	 * 
	 * @param gcId
	 *          - GlobalCallid as string
	 * @return - call by globalCallId
	 */
	synchronized CallImpl getCallByGlobalCallId(String gcId) {
		if(gcId == null)
			throw new NullPointerException("illegal null gcId");
		return (CallImpl)calls.get(gcId);
	}

	/**
	 * gets Call by SequentialNumber
	 * 
	 * @param localSequentialNumber
	 *          - int
	 * @return - call by SequentialNumber or 'null' if not found
	 */
	synchronized CallImpl getCallByLocalSequentialNumber(int localSequentialNumber) {
		// Linear scan over all calls; if two calls share a sequential number, whichever the hash
		// order yields first is returned.
		for(Iterator i = calls.values().iterator(); i.hasNext();) {
			CallImpl call = (CallImpl)i.next();
			if(call.getCallId().getLocalSequentialNumber() == localSequentialNumber)
				return call;
		}
		return null;
	}

	/**
	 * put call to calls map
	 * 
	 * @param call
	 */
	public synchronized void put(CallImpl call) {
		if(call == null)
			throw new NullPointerException("illegal null call");

		// 223 is the INVALID call state
		if(call.getState() == Call.State.INVALID)
			throw new IllegalArgumentException("call.state=INVALID");

		// A duplicate global call id is rejected rather than overwritten, so a call already in the
		// map is never silently replaced.
		CallImpl tmp = (CallImpl)calls.get(call.getGlobalCallId());
		if(tmp != null)
			throw new IllegalArgumentException("call " + tmp + " already exists. Can not put new " + call);
		calls.put(call.getGlobalCallId(), call);
	}

	/**
	 * remove call
	 * 
	 * @param gcId
	 *          - GlobalCallid as string
	 * @return - call
	 */
	synchronized CallImpl removeCallByGlobalCallId(String gcId) {
		if(gcId == null)
			throw new NullPointerException("illegal null gcId");
		return (CallImpl)calls.remove(gcId);
	}

	/**
	 * Drop all calls.
	 */
	void dropAllCalls(final int cause) {
		if(Log.isEnabled(Log.DEBUG)) {
			Log.debug(provider.getName() + " CallManager: drop all calls=" + calls.size() + ", cause=" + CallDroppedEvent.Cause.toString(cause));
		}
		List tmp = null;
		// The map is copied and cleared under the lock, but drop() runs outside it, so other
		// threads can use the manager while calls are dropped. Calls put after the clear are not
		// dropped.
		synchronized(this) {
			tmp = new ArrayList(calls.size());
			tmp.addAll(calls.values());
			calls.clear();
		}

		for(Iterator i = tmp.iterator(); i.hasNext();) {
			CallImpl call = (CallImpl)i.next();
			call.drop(cause);
		}
	}

	/**
	 * gets all active calls
	 * 
	 * @return Call[]
	 */
	synchronized Call[] getActiveCalls() {
		List tmp = new ArrayList(calls.size());
		for(Iterator i = calls.values().iterator(); i.hasNext();) {
			CallImpl call = (CallImpl)i.next();
			// 221 is the ACTIVE call state
			if(call.getState() == Call.State.ACTIVE)
				tmp.add(call);
		}
		// The returned array is a snapshot; later map changes do not affect it.
		return (Call[])tmp.toArray(new Call[tmp.size()]);
	}

	/**
	 * gets CallsNumber
	 * 
	 * @return CallsNumber
	 */
	synchronized int getCallNumber() {
		return calls.size();
	}

	/**
	 * Key method Get connections from all Calls owned by CallManager
	 * 
	 * @return ConnectionImpl[]
	 */
	synchronized ConnectionImpl[] getConnections(String dn) {
		if(dn == null)
			throw new NullPointerException("illegal null dn");

		List tmp = null;
		for(Iterator i = calls.values().iterator(); i.hasNext();) {
			CallImpl call = (CallImpl)i.next();
			ConnectionImpl conn = call.getConnectionByDN(dn);
			if(conn != null) {
				if(tmp == null)
					tmp = new ArrayList(1);
				tmp.add(conn);
			}
		}

		// Returns null, not an empty array, when no call has a connection for dn.
		if(tmp == null)
			return null;

		ConnectionImpl[] tArr = new ConnectionImpl[tmp.size()];
		return (ConnectionImpl[])tmp.toArray(tArr);
	}


}
