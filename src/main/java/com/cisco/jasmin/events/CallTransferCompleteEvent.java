package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code> CallTransferCompleteEvent</code> is for Call Transfer Complete event.
 * <P>
 * @see com.cisco.jasmin.CallManager
 */

public class CallTransferCompleteEvent extends CallConnectionEvent {

	private static final long serialVersionUID = 4656771967827318317L;
	
	private final boolean isTransferSuccess;
	
	protected CallTransferCompleteEvent() {
		throw new IllegalStateException("invalid constructor");
	}

	public CallTransferCompleteEvent(Connection connection, boolean isTransferSuccess, Object source) {
		// Uses CALL_TRANSFERRED_INFO_EVENT (1010), not CALL_TRANSFERRED (2005), so it counts as a
		// connection-level event.
		super(EventId.CALL_TRANSFERRED_INFO_EVENT, connection, source);
		this.isTransferSuccess = isTransferSuccess;
	}
	
	/**
	 * True when the transfer succeeded, as passed to the constructor; the flag cannot change
	 * afterwards.
	 */
	public boolean getStatus(){
		return isTransferSuccess;
	}

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return super.toString() + ", Transfer Status =" + isTransferSuccess;
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
	public void dispatch(CallListener listener) {
		listener.onCallTransferCompleteEvent(this);
	}
}
