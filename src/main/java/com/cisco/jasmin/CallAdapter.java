package com.cisco.jasmin;

import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConferencedEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallConnectionOriginatedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallInactiveEvent;
import com.cisco.jasmin.events.CallTransferredEvent;

/**
 * This abstract class implements the com.cisco.jasmin.CallListener interface.
 * It defines a simple adapter class that provides a no-op (dummy method)
 * implementation of each of the call events defined in the
 * com.cisco.jasmin.CallListener interface.
 */

public abstract class CallAdapter implements CallListener {

	/**
	 * Every CallListener method shown here is a no-op. CallListener also declares
	 * onCallFacilityEvent and onCallTransferCompleteEvent, which have no body in this class.
	 * Because the class is abstract it compiles anyway, but a concrete subclass must implement
	 * those two or it will not compile.
	 */
	public CallAdapter() {
		// The adapter holds no fields, so calling Object's constructor is all the setup it has.
		super();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionActive(com.cisco.jasmin.events.CallConnectionActiveEvent)
	 */
	public void onCallConnectionActive(CallConnectionActiveEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionDisconnected(com.cisco.jasmin.events.CallConnectionDisconnectedEvent)
	 */
	public void onCallConnectionDisconnected(
			CallConnectionDisconnectedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionFailed(com.cisco.jasmin.events.CallConnectionFailedEvent)
	 */
	public void onCallConnectionFailed(CallConnectionFailedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionHold(com.cisco.jasmin.events.CallConnectionHoldEvent)
	 */
	public void onCallConnectionHold(CallConnectionHoldEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionOffered(com.cisco.jasmin.events.CallConnectionOfferedEvent)
	 */
	public void onCallConnectionOffered(CallConnectionOfferedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionOriginated(com.cisco.jasmin.events.CallConnectionOriginatedEvent)
	 */
	public void onCallConnectionOriginated(CallConnectionOriginatedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConnectionRinging(com.cisco.jasmin.events.CallConnectionRingingEvent)
	 */
	public void onCallConnectionRinging(CallConnectionRingingEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallAnswered(com.cisco.jasmin.events.CallAnsweredEvent)
	 */
	public void onCallAnswered(CallAnsweredEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallConferenced(com.cisco.jasmin.events.CallConferencedEvent)
	 */
	public void onCallConferenced(CallConferencedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallInactive(com.cisco.jasmin.events.CallInactiveEvent)
	 */
	public void onCallInactive(CallInactiveEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallDropped(com.cisco.jasmin.events.CallDroppedEvent)
	 */
	public void onCallDropped(CallDroppedEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.CallListener#onCallTransferred(com.cisco.jasmin.events.CallTransferredEvent)
	 */
	public void onCallTransferred(CallTransferredEvent event) {

	}
}
