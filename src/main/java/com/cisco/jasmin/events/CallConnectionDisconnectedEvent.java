package com.cisco.jasmin.events;

import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionDisconnectedEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is disconnected for a particular
 * <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConnectionDisconnectedEvent extends CallConnectionEvent {

	static final long serialVersionUID = -6814648470513065999L;

    /**
     * Always throws, so only the public constructor creates instances.
     */
    protected CallConnectionDisconnectedEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionDisconnectedEvent</code> instance.
     *
     * @param connection The <code>Connection</code> which has disconnected.
     * @param cause The cause.
     * @param disconnectType The disconnect type.
     * @param source The source of the event.
     */
    public CallConnectionDisconnectedEvent(Connection connection, int cause,
                                           int disconnectType, java.lang.Object source) {
        super(EventId.CALL_CONNECTION_DISCONNECTED, connection, source);
        // Neither value is checked; ints outside Cause or DisconnectType are kept as given.
        this.cause = cause;
        this.disconnectType = disconnectType;
    }

    /**
     * Returns the cause for which the connection is disconnected.
     */
    public int getCause() {
        return cause;
    }

    /**
     * Returns the disconnect type for the  disconnected connection.
     */
    public int getDisconnectType() {
        return disconnectType;
    }

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return super.toString() +
        	", cause=" + CallConnectionDisconnectedEvent.Cause.toString(getCause());
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallConnectionDisconnected(this);
    }

    /**
     * The cause for which the connection is disconnected.
     */
    private final int cause;

    /**
     * The disconnect type for the disconnected connection.
     */
    private final int disconnectType;

    /**
     * Causes 301 to 306 and 311 share numbers and names with CallDroppedEvent.Cause and
     * CallInactiveEvent.Cause, while CallConnectionFailedEvent.Cause gives 301 and 302 other
     * meanings, so read a cause only against this class.
     */
    public static class Cause {

        public static final int NORMAL =                        301;
        public static final int TRANSFER =                      302;
        public static final int CONFERENCE =                    303;
        public static final int PROVIDER_OUT_OF_SERVICE =       304;
        public static final int SHUTDOWN =                      305;
        public static final int IMPLEMENTATION_ERROR =          306;
        public static final int CALL_NOT_ANSWERED =             307;
        
        /**
         * Codes 308 to 310 and 312 appear only in this cause set.
         */
        public static final int CALL_FORWARD_NOT_ANSWERED =     308;
        public static final int TRANSFER_FAILED =               309;
        public static final int NUMBER_UNALLOCATED =            310;
        public static final int UNKNOWN =                       311;
        
        public static final int MEDIA_TRANSPORT_NOT_SUPPORTED = 312;

        /**
         * Names a value by this class's meaning only and never throws; 486, for example, returns
         * "unknown cause: 486".
         */
        public static final String toString(int cause) {
            switch (cause) {
            case    NORMAL:
                return "NORMAL";
            case    TRANSFER:
                return "TRANSFER";
            case    CONFERENCE:
                return "CONFERENCE";
            case    PROVIDER_OUT_OF_SERVICE:
                return "PROVIDER_OUT_OF_SERVICE";
            case    SHUTDOWN:
                return "SHUTDOWN";
            case    IMPLEMENTATION_ERROR:
                return "IMPLEMENTATION_ERROR";
            case 	CALL_NOT_ANSWERED:
                return "CALL_NOT_ANSWERED";
            case 	CALL_FORWARD_NOT_ANSWERED:
                return "CALL_FORWARD_NOT_ANSWERED";
            case 	TRANSFER_FAILED:
                return "TRANSFER_FAILED";
            case 	NUMBER_UNALLOCATED:
            	return "NUMBER_UNALLOCATED";
			case	UNKNOWN :
                return "UNKNOWN";
            case 	MEDIA_TRANSPORT_NOT_SUPPORTED:
            	return "MEDIA_TRANSPORT_NOT_SUPPORTED";
            default:
                return "unknown cause: " + cause;
            }
        }
    }

    /**
     * 1 and 2 are the only values toString names.
     */
    public static class DisconnectType {

        public static final int UNKNOWN_DISCONNECT = 0;
        public static final int LOCAL_DISCONNECT = 1;
        public static final int REMOTE_DISCONNECT = 2;

        /**
         * Value 0 has no case of its own and goes through the default branch along with every
         * other unlisted value.
         */
        public static final String toString(int type) {
            switch (type) {
            case    LOCAL_DISCONNECT:
                return "LOCAL_DISCONNECT";
            case    REMOTE_DISCONNECT:
                return "REMOTE_DISCONNECT";
            default:
                return "UNKNOWN_DISCONNECT" + type;
            }
        }
    }
}
