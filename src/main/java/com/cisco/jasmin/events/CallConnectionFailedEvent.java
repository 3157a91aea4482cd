package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionFailedEvent</code> class indicates that an
 * outgoing, incoming or conferenced call has failed for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionFailedEvent extends CallConnectionEvent {

	static final long serialVersionUID = 6238543642773009250L;

    /**
     * Always throws, so only the public constructor creates instances.
     */
    protected CallConnectionFailedEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionFailedEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which has failed.
     * @param cause The cause.
     * @param source The source of the event.
     */
    public CallConnectionFailedEvent(Connection connection,
    		int cause, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_FAILED, connection, source);
        // Stored without a range check; any int is accepted.
        this.cause = cause;
    }

    /**
     * Return the cause of the connection failure.
     */
    public int getCause() {
        return cause;
    }

    public String toString() {
        return super.toString() + ", cause=" + CallConnectionFailedEvent.Cause.toString(getCause());
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallConnectionFailed(this);
    }

    /**
     * The cause of the connection failure.
     */
    private final int cause;

    /**
     * Causes for a failed connection.
     */
    public static class Cause {

        /**
         * The destination number was busy.
         */
        public static final int BUSY =                          486;

        /**
         * The destination information is invalid.
         */
        public static final int INVALID_DESTINATION =           300;
        /**
         * The destination user has set Call Forward All.
         */
        public static final int CALL_FORWARD_ALL =              301;
        /**
         * The call is diverted due to busy condition of callee.
         */
        public static final int CALL_FORWARD_BUSY =             302;
        /**
         * All providers are out-of-service.
         */
        public static final int PROVIDER_OUT_OF_SERVICE =       304;
        /**
         * Shares its number and name with SHUTDOWN in the other cause sets.
         */
        public static final int SHUTDOWN =                      305;
        /**
         * The call fails because of an internal error.
         */
        public static final int IMPLEMENTATION_ERROR =          306;
        /**
         * The call is not answered by the destination party.
         */
        public static final int CALL_NOT_ANSWERED =             307;
        
        /**
         * The cause of the failure is unknown.
         */
        public static final int UNKNOWN =			            311;

        /**
         * Here 301 and 302 mean call forwarding, whereas the disconnect, dropped and inactive
         * cause sets use them for NORMAL and TRANSFER, so read a cause only against this class.
         * 304 to 307 and 311 carry the same names as there. Any unlisted value returns "unknown
         * cause: " and the number.
         */
        public static final String toString(int cause) {
            switch (cause) {
            case INVALID_DESTINATION:
                return "INVALID_DESTINATION";
            case BUSY:
                return "BUSY";
            case CALL_FORWARD_ALL:
                return "CALL_FORWARD_ALL";
            case CALL_FORWARD_BUSY:
                return "CALL_FORWARD_BUSY";
            case PROVIDER_OUT_OF_SERVICE:
                return "PROVIDER_OUT_OF_SERVICE";
            case SHUTDOWN:
                return "SHUTDOWN" ;
            case IMPLEMENTATION_ERROR:
                return "IMPLEMENTATION_ERROR";
            case CALL_NOT_ANSWERED:
                return "CALL_NOT_ANSWERED";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                return "unknown cause: " + cause;
            }
        }
    }
}
