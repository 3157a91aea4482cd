package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionOriginatedEvent</code> class indicates that an
 * outgoing, incoming or conferenced call has originated for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionOriginatedEvent extends CallConnectionEvent {

	static final long serialVersionUID = -7723952586304605035L;

    protected CallConnectionOriginatedEvent() {
        // Always throws, so an instance can only come from the public constructor, which requires
        // a connection with a call.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionOriginatedEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which has originated.
     * @param source The source of the event.
     */
    public CallConnectionOriginatedEvent(Connection connection, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_ORIGINATED, connection, source);
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        // Selects onCallConnectionOriginated on the listener; this event adds no fields to
        // CallConnectionEvent.
        listener.onCallConnectionOriginated(this);
    }
}
