package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionActiveEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is active for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionActiveEvent extends CallConnectionEvent {

	static final long serialVersionUID = -2325282756257424423L;

    protected CallConnectionActiveEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionActiveEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which is active.
     * @param cause The cause.
     * @param lastRedirectAddress The device address of last redirection.
     * @param source The source of the event.
     */
    public CallConnectionActiveEvent(Connection connection, int cause,
    								 String lastRedirectAddress, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_ACTIVE, connection, source);
        // Any int is accepted without a range check; unlisted values show as "unknown cause" in
        // toString.
        this.cause = cause;
    }

    /**
     * Returns the cause.
     */
    public int getCause() {
        return cause;
    }

    public String toString() {
        return super.toString() + ", cause=" + CallConnectionActiveEvent.Cause.toString(getCause());
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallConnectionActive(this);
    }
    
    /**
     * These values are the same numbers as CallEvent.EventId.CALL_ANSWERED, CALL_CONFERENCED and
     * CALL_INACTIVE but mean something else; compare a cause only with constants of this class.
     */
    public static class Cause {
        public static final int ORIGINATED = 2001;
        public static final int ANSWERED = 2002;
        public static final int UNHOLD = 2003;

        /**
         * Never throws; any other int maps to "unknown cause: " plus the number.
         */
        public static final String toString(int cause) {
            switch (cause) {
            case ORIGINATED:
                return "ORIGINATED";
            case ANSWERED:
                return "ANSWERED";
            case UNHOLD:
                return "UNHOLD";
            default:
                return "unknown cause: " + cause;
            }
        }
    }
    

    /**
     * The cause.
     */
    private final int cause;
}
