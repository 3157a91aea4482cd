package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionRingingEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is ringing for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionRingingEvent extends CallConnectionEvent {

	static final long serialVersionUID = 1685886378627474454L;

    protected CallConnectionRingingEvent() {
        // Always throws, so an instance can only come from the public constructor, which requires
        // a connection with a call.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionRingingEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which is ringing.
     * @param source The source of the event.
     */
    public CallConnectionRingingEvent(Connection connection, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_RINGING, connection, source);
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        // Selects onCallConnectionRinging on the listener; this event adds no fields to
        // CallConnectionEvent.
        listener.onCallConnectionRinging(this);
    }
}
