package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionHoldEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is on hold for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionHoldEvent extends CallConnectionEvent {

	static final long serialVersionUID = -7639547998641291325L;

    protected CallConnectionHoldEvent() {
        // Always throws, so an instance can only come from the public constructor, which requires
        // a connection with a call.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionHoldEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which is on hold.
     * @param source The source of the event.
     */
    public CallConnectionHoldEvent(Connection connection, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_HOLD, connection, source);
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        // Selects the listener's hold handler; this event carries no cause.
        listener.onCallConnectionHold(this);
    }
}
