package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.Provider;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.impl.ds.log.Log;

import java.util.Map;

/**
 * The class <code>ConnectionImpl</code>.
 * 
 */
public class ConnectionImpl implements Connection {
	/** current Connection sequence number */
	private static transient int currentSequenceNumber = 0;

	/** returns the next Connection sequence number */
	private static synchronized int nextSequenceNumber() {
		// Pre-increment under the class lock, so the first connection gets id 1 and ids are unique
		// across all instances.
		return ++currentSequenceNumber;
	}

	/** ConnectionImpl id */
	private final int id = nextSequenceNumber();

	/** this Connection provider */
	private final ProviderImpl provider;

	/** this Connection call */
	private final CallImpl call;

	/** this Connection line */
	private final Line line;

	/** current Connection's state */
	private final ConnectionState state;

	/** current Connection's mediaTerminal */
	private AbstractMediaTerminal mediaTerminal;

	/** current Connection's SignalingController */
	private SignalingController controller;

	/**
	 * Local Transfer flag. If 'true', this flag indicates that a local call
	 * transfer is underway and the disconnect event corresponding to an incoming
	 * bye request should not be called immediately but be postponed.
	 */
	private volatile boolean localTransfer = false;

	/** offeredEventProcessed */
	private volatile boolean offeredEventProcessed = false;

	/** inviteProcessed */
	private volatile boolean inviteProcessed = false;

	/**
	 * For Connection, it does not need no argument constructor
	 * 
	 * @throw IllegalStateException
	 */
	protected ConnectionImpl() {
		throw new IllegalStateException("invalid constructor");
	}

	/**
	 * Constructs Connection
	 * 
	 * @param provider
	 * @param call
	 * @param line
	 * @param state
	 * @param controller
	 * @param mediaTerminal
	 * @param addToCall
	 *          -'true' if need to add Connection to Call
	 */
	ConnectionImpl(ProviderImpl provider, CallImpl call, Line line, int state,
	    AbstractSignalingController controller, AbstractMediaTerminal mediaTerminal, boolean addToCall) {

		if(provider == null)
			throw new NullPointerException("illegal null provider");
		this.provider = provider;

		if(call == null)
			throw new NullPointerException("illegal null call");
		this.call = call;

		if(line == null)
			throw new NullPointerException("illegal null line");
		this.line = line;

		// ConnectionState reads connection.getCallImpl(), so call must be assigned before this
		// line. It also throws IllegalStateException for a state outside 330..337.
		this.state = new ConnectionState(this, state);

		if(mediaTerminal == null)
			throw new NullPointerException("illegal null mediaTerminal");
		this.mediaTerminal = mediaTerminal;
		mediaTerminal.setConnection(this);

		if(controller == null)
			throw new NullPointerException("illegal null controller");
		this.controller = controller;
		controller.setConnection(this);

		// With addToCall false this constructor leaves the call's connection list untouched.
		if(addToCall) {
			call.addConnection(this);
		}
	}

	/**
	 * gets Connection's state
	 * 
	 * @return current Connection's state
	 */
	public int getState() {
		return state.getState();
	}

	/**
	 * gets local Provider
	 */
	public Provider getProvider() {
		return provider;
	}

	/**
	 * gets local Call
	 */
	public Call getCall() {
		return call;
	}

	/**
	 * gets local Call impl
	 */
	public CallImpl getCallImpl() {
		return call;
	}

	/**
	 * gets local Line
	 */
	public Line getLine() {
		return line;
	}

	/**
	 * gets MediaTerminal
	 */
	public MediaTerminal getMediaTerminal() {
		return mediaTerminal;
	}

	/**
	 * gets AbstractMediaTerminal
	 */
	public AbstractMediaTerminal getAbstractMediaTerminal() {
		return mediaTerminal;
	}

	/**
	 * sets MediaTerminal
	 * 
	 * @param amt
	 */
	public void setMediaTerminal(AbstractMediaTerminal amt) {
		if(amt == null)
			throw new NullPointerException("illegal null amt");

		mediaTerminal = amt;
		amt.setConnection(this);
		// The call's listeners are registered on the new terminal; nothing here detaches the
		// previous one.
		call.addMediaTerminalListeners(amt);
	}

	/**
	 * sets Controller
	 * 
	 * @param controller
	 */
	void setController(AbstractSignalingController controller) {
		if(controller == null)
			throw new NullPointerException("illegal null controller");
		this.controller = controller;
		controller.setConnection(this);
	}

	/*
	 * =========================================================================
	 * Public API
	 * =========================================================================
	 */

	/**
	 * The call is accepted by the end-point. Allowed only for the incoming
	 * connections in OFFERED state
	 */
	public void accept() {
		// 336 is the OFFERED connection state
		if(getState() == Connection.State.OFFERED)
			controller.accept();
		else
			throw new IllegalStateException(toString());
	}

	/**
	 * The incoming call is answered by the end-point. Allowed only for the
	 * incoming connections in RINGING state.
	 * 
	 */
	public void answer() {
		// 337 is the RINGING connection state
		if(getState() == Connection.State.RINGING)
			controller.answer();
		else
			throw new IllegalStateException(toString());
	}

	/**
	 * The call is rejected with the given values. Allowed for the incoming
	 * connections in OFFERED or RINGING state.
	 * 
	 * @param reason
	 * @param code
	 */
	public void reject(int reason, int code) {
		// Only 336 and 337 are accepted; any other state throws with this connection's
		// description.
		if(getState() == Connection.State.OFFERED || getState() == Connection.State.RINGING)
			controller.reject(reason, code);
		else
			throw new IllegalStateException(toString());
	}

	/**
	 * The call is redirected to the new address. Allowed for the incoming
	 * connections in OFFERED or RINGING state.
	 * 
	 * @param newDestination
	 */
	public void redirect(String newDestination) {
		if(getState() == Connection.State.OFFERED || getState() == Connection.State.RINGING)
			controller.redirect(newDestination);
		else
			throw new IllegalStateException(toString());
	}

	/**
	 * The call is put on hold.
	 */
	public void hold() {
		// hold, unhold, transfer, cancelTransfer and disconnect do no state check here; whatever
		// validation exists is left to the controller.
		controller.hold();
	}

	/**
	 * The call is put out of hold state.
	 */
	public void unhold() {
		controller.unhold();
	}

	/**
	 * The call is disconnected.
	 * 
	 * @param code
	 * @param applicationData
	 */
	public void disconnect(final int code, final Map<String, String> applicationData) {
		// The first argument is always 301; only the caller's code and application data vary.
		controller.disconnect(CallConnectionDisconnectedEvent.Cause.NORMAL, code, applicationData);
	}

	/**
	 * The call is transfered to a target destination.
	 * 
	 * @param transferTargetAddress
	 * @param transferType
	 * @param permitCallForwarding
	 * @param userData
	 */
	public void transfer(String transferTargetAddress, int transferType, boolean permitCallForwarding, Map<String, String> userData) {
		controller.transfer(transferTargetAddress, transferType, permitCallForwarding, userData);
	}

	/**
	 * The call transfer initiated by <code>transfer()</code> is canceled.
	 */
	public void cancelTransfer() {
		controller.cancelTransfer();
	}

	/**
	 * Provides a Connection short info: <id, DN, call, state, controller info,
	 * media terminal info>
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append('[').append(provider.getName()).append("-Conn-" + id).append(", dn=")
		    .append(line.getDN()).append(", call=").append(call.getCallId().getGlobalCallId()).append(", state=")
		    .append(state.toString()).append("],");
		// Both null checks only affect the text; after construction neither field is ever set to
		// null by the shown code.
		if(controller != null) {
			sb.append(Log.LINE_SEPARATOR).append("  controllerInfo=[").append(controller.getShortInfo()).append(']');
		}
		if(mediaTerminal != null)
			sb.append(", MTInfo=[").append(mediaTerminal).append(']');
		return sb.toString();

	}

	/**
	 * @return int - Connection.id
	 */
	int getId() {
		return id;
	}

	/**
	 * getSignalingController
	 * 
	 * @return <code>SignalingController</code>.
	 */

	public SignalingController getSignalingController() {
		return controller;
	}

	/*
	 * =========================================================================
	 * Public API END
	 * =========================================================================
	 * 
	 * =========================================================================
	 * Methods invoked by the Call
	 * =========================================================================
	 */

	/**
	 * change connection state and dispatch Event to listeners
	 * 
	 * @param event
	 */
	public void dispatchEvent(CallConnectionEvent event) {
		if(event == null)
			throw new NullPointerException("illegal null event");

		try {
			// Exceptions from the state machine, including IllegalStateException for a rejected
			// transition and UnsupportedOperationException for call-level events, are logged and
			// swallowed, so callers never see them.
			event.dispatch(state);
		}
		catch(Exception e) {
			Log.log("CONNECTION_DISPATCH_EVENT_ERROR", new Object[] {this, event, e});
		}
	}

	/**
	 * Local Transfer flag. If 'true', this flag indicates that a local call
	 * transfer is underway and the disconnect event corresponding to an incoming
	 * bye request should not be called immediately but be postponed.
	 * 
	 * @return true or false
	 */
	public boolean isLocalTransfer() {
		return localTransfer;
	}

	/**
	 * Local Transfer flag. If 'true', this flag indicates that a local call
	 * transfer is underway and the disconnect event corresponding to an incoming
	 * bye request should not be called immediately but be postponed.
	 * 
	 * @param localTransfer
	 *          The localTransfer to set.
	 */
	public void setLocalTransfer(boolean localTransfer) {
		// The level check avoids building toString() when debug output is off.
		if(Log.isEnabled(Log.DEBUG1)) {
			Log.debug1(toString() + " set LocalTransfer=" + localTransfer);
		}
		this.localTransfer = localTransfer;
	}

	/**
	 * Dispatch last received state <code>CallConnectionEvent</code> to just-added
	 * listener.
	 * 
	 * @param listener
	 */
	void dispatchLastEvent(CallListener listener) {
		state.dispatchLastEvent(listener);
	}

	/**
	 * setOfferedEventProcessed
	 * 
	 */
	void setOfferedEventProcessed() {
		offeredEventProcessed = true;
	}

	/**
	 * setInviteProcessed
	 * 
	 */
	void setInviteProcessed() {
		this.inviteProcessed = true;
	}

	/**
	 * is Read to Offer
	 * 
	 * @return 'true' if both the offered event and the invite were processed
	 */
	boolean isReadtToOffer() {
		// True only once both flags are set, in either order; neither flag is ever cleared.
		return offeredEventProcessed && inviteProcessed;
	}

	/*
	 * =========================================================================
	 * Methods invoked by the Call END
	 * =========================================================================
	 */

	public void sndInfo(String type) {
		// Passes straight to the controller with no state check.
		controller.sendInfo(type);
	}

}
