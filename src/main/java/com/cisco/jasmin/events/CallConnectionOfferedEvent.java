package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionOfferedEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is offered for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionOfferedEvent extends CallConnectionEvent {

	static final long serialVersionUID = 8655875886031761542L;

    protected CallConnectionOfferedEvent() {
        // Always throws, so an instance can only come from the public constructor, which requires
        // a connection with a call.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionOfferedEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which is offered.
     * @param source The source of the event.
     */
    public CallConnectionOfferedEvent(Connection connection, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_OFFERED, connection, source);
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        // Selects onCallConnectionOffered on the listener; this event adds no fields to
        // CallConnectionEvent.
        listener.onCallConnectionOffered(this);
    }
}
