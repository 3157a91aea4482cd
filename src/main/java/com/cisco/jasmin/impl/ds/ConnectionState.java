/*
 * Tracks one connection's state and acts as the CallListener that ConnectionImpl.dispatchEvent
 * hands each CallConnectionEvent to. Each on-handler checks the event against the current state
 * while holding this object's monitor. It then does one of three things: drops a repeat event,
 * throws IllegalStateException for a transition it does not allow, or records the new state and
 * lastEvent. Listeners on the call are notified after the monitor is released. lastEvent is
 * replayed to listeners added later, through dispatchLastEvent. Disconnect and failure handlers
 * also remove the connection from its call and then ask the call to check whether it has become
 * inactive.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConferencedEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallConnectionOriginatedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallEvent;
import com.cisco.jasmin.events.CallFacilityEvent;
import com.cisco.jasmin.events.CallInactiveEvent;
import com.cisco.jasmin.events.CallTransferCompleteEvent;
import com.cisco.jasmin.events.CallTransferredEvent;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;

/**
 * ConnectionState. State machine for the connection.
 * 
 */
public class ConnectionState implements CallListener {

	/** the connection which state is current state machine */
	private final ConnectionImpl connection;

	/** local Call for the current connection */
	private final CallImpl call;

	/** ConnectionState aka 'current' Connection State */
	private int state;

	/** Last Event In Connection */
	private volatile CallConnectionEvent lastEvent = null;

	/** call Unique Id for logging */
	private String uniqueId = "";

	/** call UniqueIdString for logging */
	private String callItentifierString = "";

	/**
	 * ConnectionState should not be created using an empty constructor.
	 */
	protected ConnectionState() {
		// This constructor always throws, so every instance must be built from a connection and a
		// starting state.
		throw new IllegalStateException("invalid constructor");
	}

	/**
	 * Constructor taking Connection and the new Connection state parameters.
	 * 
	 * @param connection
	 * @param state
	 */
	public ConnectionState(ConnectionImpl connection, int state) {
		if(connection == null)
			throw new NullPointerException("illegal null connection");
		this.connection = connection;
		// ConnectionImpl assigns its call field before it constructs this object, so the call is
		// already available here while the connection is still being built.
		this.call = connection.getCallImpl();
		// Caches the call's unique id in two forms, the raw id and a bracketed prefix, so that log
		// lines can be built later without asking the call again.
		setUniqueId(call.getUniqueId());

		// valid connection states are 330..337
		if(state < Connection.State.ACTIVE || state > Connection.State.RINGING)
			throw new IllegalStateException("state=" + state);

		// Assigned only after the range check passes, so an out-of-range value leaves no usable
		// object behind.
		this.state = state;

		// create and fill 'lastEvent'; state 334 has no initial event
		switch(state) {
			case Connection.State.ACTIVE :
				// An ACTIVE starting state is seeded with an ANSWERED-cause event labelled Init,
				// so a listener added before any real event still receives an ACTIVE snapshot.
				lastEvent = new CallConnectionActiveEvent(connection, CallConnectionActiveEvent.Cause.ANSWERED, null, "Init");
				break;
			case Connection.State.HOLD :
				lastEvent = new CallConnectionHoldEvent(connection, "Init");
				break;
			case Connection.State.ORIGINATED :
				lastEvent = new CallConnectionOriginatedEvent(connection, "Init");
				break;
			case Connection.State.OFFERED :
				lastEvent = new CallConnectionOfferedEvent(connection, "Init");
				break;
			case Connection.State.RINGING :
				lastEvent = new CallConnectionRingingEvent(connection, "Init");
				break;
			// Any other in-range state leaves lastEvent null, so dispatchLastEvent replays nothing
			// until a real event arrives.
			default :
				break;
		}
	}

	/**
	 * getState
	 * 
	 * @return state
	 */
	int getState() {
		return state;
	}

	/**
	 * return a String representing of a Connection object.
	 */
	public String toString() {
		return Connection.State.toString(state);
	}

	/*
	 * =========================================================================
	 * CallListener API
	 * =========================================================================
	 */

	/**
	 * Received a <code>CallConnectionActiveEvent</code> from another internal
	 * element.
	 */
	public void onCallConnectionActive(CallConnectionActiveEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		// The lock covers only the check and the transition; listeners are called after the block,
		// so listener code never runs while this monitor is held.
		synchronized(this) {
			if(Log.isEnabled(Log.DEBUG1))
				Log.debug1("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionActive, state=" + Connection.State.toString(state));

			// When the call says to ignore active events, the event is dropped before the state
			// check, so it neither throws in DISCONNECTED nor changes the state.
			if(connection.getCallImpl().isIgnoreConnectionActiveEvent()) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
					    + ", try2process onCallConnectionActive, state=" + Connection.State.toString(state)
					    + " call.isIgnoreConnectionActiveEvent()");
				return;
			}

			// A connection in DISCONNECTED cannot become active again, and a repeat event in
			// ACTIVE is dropped without notification. Any other state, for example RINGING or
			// HOLD, moves to ACTIVE.
			if(state == Connection.State.DISCONNECTED)
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
			else if(state == Connection.State.ACTIVE) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}
			state = Connection.State.ACTIVE;
			lastEvent = ev;
		}

		// notify listeners
		notifyAllListeners(ev);
	}

	/**
	 * Received a <code>CallConnectionDisconnectedEvent</code> from another
	 * internal element.
	 */
	public void onCallConnectionDisconnected(CallConnectionDisconnectedEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		ProviderImpl provider = (ProviderImpl)connection.getProvider();

		// In CME mode, unless a local transfer is flagged on the connection, the call may postpone
		// the disconnect. In that case the handler returns before the connection is removed or the
		// state is touched. In any other mode the event is processed at once.
		if(provider.getConfiguration().getMode() == Configuration.Mode.CME && !connection.isLocalTransfer() && call.isPostponed(ev))
			return;

		// Removal happens before the state check, so a repeated disconnect that arrives in
		// DISCONNECTED still asks the call to remove the connection, even though no listener is
		// notified.
		call.removeConnection(connection, ev.getCause());

		synchronized(this) {
			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionDisconnected, cause="
				    + CallConnectionDisconnectedEvent.Cause.toString(ev.getCause()) + ", state="
				    + Connection.State.toString(state));

			// accepts Disconnected unless already in state 331
			if(state == Connection.State.DISCONNECTED) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}

			state = Connection.State.DISCONNECTED;
			lastEvent = ev;
		}

		// notify all listeners
		call.notifyAllListeners(ev);
		// This handler calls call.notifyAllListeners directly rather than the private wrapper, so
		// the wrapper's INVALID call-state guard is not applied here. checkInactive then runs
		// after the connection has already left the call.
		call.checkInactive();
	}

	/**
	 * Received a <code>CallConnectionFailedEvent</code> from another internal
	 * element.
	 */
	public void onCallConnectionFailed(CallConnectionFailedEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		// As with Disconnected, the connection is removed before the state check, so it is already
		// gone from the call when a state other than 334 to 337 or 331 throws.
		call.removeConnection(connection, ev.getCause());

		synchronized(this) {
			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionFailed, cause="
				    + CallConnectionFailedEvent.Cause.toString(ev.getCause()) + ", state="
				    + Connection.State.toString(state));

			// Failure is accepted only before the connection is established. For example, a failed
			// event that arrives in ACTIVE or HOLD reaches the final else and throws.
			if(state == Connection.State.IDLE || state == Connection.State.ORIGINATED || state == Connection.State.OFFERED || state == Connection.State.RINGING) {
				state = Connection.State.FAILED;
				lastEvent = ev;
			}
			else if(state == Connection.State.DISCONNECTED) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}
			else
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
		}

		// notify all listeners
		call.notifyAllListeners(ev);
		call.checkInactive();
	}

	/**
	 * Received a <code>CallConnectionHoldEvent</code> from another internal
	 * element.
	 */
	public void onCallConnectionHold(CallConnectionHoldEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		synchronized(this) {
			// Hold is allowed from ACTIVE, IDLE or ORIGINATED, and a repeat hold is dropped. A
			// hold in OFFERED, RINGING or DISCONNECTED throws.
			if(state == Connection.State.ACTIVE || state == Connection.State.IDLE
			    || state == Connection.State.ORIGINATED) {
				state = Connection.State.HOLD;
				lastEvent = ev;
			}

			else if(state == Connection.State.HOLD) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}
			else
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
		}

		// notify all listeners
		notifyAllListeners(ev);
	}

	/**
	 * Received a <code>CallConnectionOfferedEvent</code> from another internal
	 * element.
	 */
	public void onCallConnectionOffered(CallConnectionOfferedEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		synchronized(this) {

			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionOffered, state=" + Connection.State.toString(state));

			// Offered is taken only from IDLE. A late offer in OFFERED, RINGING or ACTIVE is
			// dropped, while one in ORIGINATED or HOLD throws.
			if(state == Connection.State.IDLE) {
				state = Connection.State.OFFERED;
				lastEvent = ev;
			}
			else if(state == Connection.State.OFFERED || state == Connection.State.RINGING
			    || state == Connection.State.ACTIVE) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}

			else
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
		}

		// notify all listeners
		notifyAllListeners(ev);
	}

	/**
	 * Received a <code>CallConnectionOriginatedEvent</code> from another
	 * internal element.
	 */
	public void onCallConnectionOriginated(CallConnectionOriginatedEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		synchronized(this) {

			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionOriginated, state=" + Connection.State.toString(state));

			// Originated is taken only from IDLE. A repeat event, or one that arrives after the
			// call is answered, is dropped instead of rejected.
			if(state == Connection.State.IDLE) {
				state = Connection.State.ORIGINATED;
				lastEvent = ev;
			}
			else if(state == Connection.State.ORIGINATED || state == Connection.State.ACTIVE) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}

			else
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
		}

		// notify all listeners
		notifyAllListeners(ev);
	}

	/**
	 * Received a <code>CallConnectionRingingEvent</code> from another internal
	 * element.
	 */
	public void onCallConnectionRinging(CallConnectionRingingEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		synchronized(this) {
			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2("SIP-Conn-" + connection.getId() + ", " + connection.getLine().getDN()
				    + ", try2process onCallConnectionRinging, state=" + Connection.State.toString(state));

			// Ringing may skip OFFERED and come straight from IDLE. Unlike the offered and
			// originated handlers, a late ringing event in DISCONNECTED is dropped rather than
			// thrown.
			if(state == Connection.State.OFFERED || state == Connection.State.IDLE) {
				state = Connection.State.RINGING;
				lastEvent = ev;
			}
			else if(state == Connection.State.RINGING || state == Connection.State.ACTIVE
			    || state == Connection.State.DISCONNECTED) {
				if(Log.isEnabled(Log.DEBUG2))
					Log.debug2(connection.toString() + " ignore event " + ev);
				return;
			}

			else
				throw new IllegalStateException(connection.toString() + " invalid " + ev);
		}

		// notify all listeners
		notifyAllListeners(ev);
	}



	/**
	 * Facility events never change the state. They only replace lastEvent, so a listener added
	 * afterwards is replayed this facility event instead of the event that set the current state.
	 */
	public void onCallFacilityEvent(CallFacilityEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		if(Log.isEnabled(Log.DEBUG2))
			Log.debug2(getUniqueId() + connection.toString() + "ConnectionState:onCallFacilityEvent::State="
			    + Connection.State.toString(state));

		synchronized(this) {
			// only ACTIVE (330) or HOLD (333) connections accept this event
			if(state != Connection.State.ACTIVE && state != Connection.State.HOLD) {
				if(Log.isEnabled(Log.DEBUG))
					Log.debug("[" + getCallUniqueId() + "] Ignore event as state is not ACTIVE or HOLD");
				return;
			}


			// store the lastEvent
			lastEvent = ev;
		}

		// notify all listeners
		notifyAllListeners(ev);
	}

	/**
	 * Same handling as facility events: the state is kept, and only lastEvent and the notification
	 * change, in ACTIVE or HOLD.
	 */
	public void onCallTransferCompleteEvent(CallTransferCompleteEvent ev) {
		if(ev == null)
			throw new NullPointerException("illegal null event");

		if(Log.isEnabled(Log.DEBUG2))
			Log.debug2(getUniqueId() + connection.toString() + "CallTransferCompleteEvent::State="
			    + Connection.State.toString(state));

		synchronized(this) {
			if(state != Connection.State.ACTIVE && state != Connection.State.HOLD) {
				if(Log.isEnabled(Log.DEBUG))
					Log.debug("[" + getCallUniqueId() + "] Ignore event as state is not ACTIVE or HOLD");
				return;
			}

			lastEvent = ev;
		}

		// notify all listeners
		notifyAllListeners(ev);
	}

	/*
	 * Unsupported EVENTS. Only CallConnection* events are supported
	 */
	public void onCallAnswered(CallAnsweredEvent ev) {
		// Call-level events are not meaningful for a single connection, so each of these listener
		// methods fails through processUnsupported.
		processUnsupported(ev);
	}

	public void onCallConferenced(CallConferencedEvent ev) {
		processUnsupported(ev);
	}

	public void onCallInactive(CallInactiveEvent ev) {
		processUnsupported(ev);
	}

	public void onCallDropped(CallDroppedEvent ev) {
		processUnsupported(ev);
	}

	public void onCallTransferred(CallTransferredEvent ev) {
		processUnsupported(ev);
	}

	/**
	 * process Unsupported
	 * 
	 * @param event
	 */
	private void processUnsupported(CallEvent event) {
		// A freshly created Exception is logged only for its stack trace, which records which
		// caller delivered the call-level event. The method then throws unconditionally.
		Log.log("INVALID_CONNECTION_OPERATION", new Object[] {event, new Exception("Stack trace")});
		throw new UnsupportedOperationException(toString());
	}

	/**
	 * wrapper method for dispatch event to listeners
	 * 
	 * @param ev
	 */
	private void notifyAllListeners(CallEvent ev) {
		// 223 is the INVALID call state
		if(call.getState() != Call.State.INVALID) {
			// Events raised while the call is INVALID are dropped, and this is logged only at
			// DEBUG2.
			call.notifyAllListeners(ev);
		}
		else
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2(connection.toString() + " can not dispatch event " + ev + " because Call.State == INVALID");
			}
	}

	/*
	 * CallListener API
	 * =========================================================================
	 */


	/**
	 * Dispatch last received state <code>CallConnectionEvent</code> to just-added
	 * listener.
	 * 
	 * @param listener
	 *          l
	 */
	void dispatchLastEvent(CallListener listener) {

		if(listener == null)
			throw new NullPointerException("illegal null listener");

		// The volatile lastEvent is read once into a local, so the null check and the dispatch use
		// the same event even if a handler replaces it concurrently.
		CallConnectionEvent ev = lastEvent;
		if(ev == null)
			return;

		if(call.getState() != Call.State.INVALID) {
			if(Log.isEnabled(Log.DEBUG2))
				Log.debug2(connection.toString() + " dispatch last " + ev + " to " + listener);

			// An exception thrown by the listener is logged and swallowed, so adding a listener
			// that fails on replay does not fail the caller.
			try {
				ev.dispatch(listener);
			}
			catch(Exception e) {
				Log.log("CALL_DISPATCH_EVENT_ERROR", new Object[] {this, ev, listener, e});
			}
		}
	}

	private void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
		// Builds the log prefix from the id; for example, the id abc gives "[CALLID=abc] " with a
		// trailing space.
		this.callItentifierString = "[CALLID=" + uniqueId + "] ";
	}

	/**
	 * Returns the bracketed prefix, while getCallUniqueId returns the raw id.
	 */
	private String getUniqueId() {
		return callItentifierString;
	}

	private String getCallUniqueId() {
		return uniqueId;
	}
}
