package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code> CallFacilityEvent</code> is for notifying the facility events.
 * <P>
 * @see com.cisco.jasmin.CallManager
 */

public class CallFacilityEvent extends CallConnectionEvent {

	private static final long serialVersionUID = -2131946827634120612L;

	/**
	 * Starts as an empty string, so getPayload returns null only after setPayload(null).
	 */
	private String payload = "";	
	
	public String getPayload() {
		return payload;
	}
	
	public void setPayload(String payload) {
		// The payload is the only mutable field; it can change after the event is created and
		// dispatched.
		this.payload = payload;
	}	

	protected CallFacilityEvent() {
		throw new IllegalStateException("invalid constructor");
	}


	public CallFacilityEvent(Connection connection, Object source) {
		super(EventId.CALL_FACILITY_EVENT, connection, source);
	}

 
    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
	public void dispatch(CallListener listener) {
		listener.onCallFacilityEvent(this);
	}
    
}
