package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
 * The <code>CallInactiveEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is inactive.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.CallListener
 * @see com.cisco.jasmin.CallManager
 * @see com.cisco.jasmin.events.CallEvent
 */
public class CallInactiveEvent extends CallEvent {

	static final long serialVersionUID = 8571318271032443870L;

    /**
     * Always throws, so only the public constructor creates instances.
     */
    protected CallInactiveEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallInactiveEvent</code> instance.
     *
     * @param call The call that is inactive.
     * @param cause The cause.
     * @param source The source of the event.
     */
    public CallInactiveEvent(Call call, int cause, java.lang.Object source) {
        super(EventId.CALL_INACTIVE, call, source);
        // Stored without a range check.
        this.cause = cause;
    }

    /**
     * Returns the cause.
     */
    public int getCause() {
        return cause;
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallInactive(this);
    }

    public String toString() {
        // Uses CallInactiveEvent.Cause, so 301 reads as NORMAL here even though
        // CallConnectionFailedEvent uses 301 for CALL_FORWARD_ALL.
        return super.toString() + ", cause=" + CallInactiveEvent.Cause.toString(getCause());
    }

    /**
     * The cause for which the call is inactive.
     */
    private final int cause;

    /**
     * Same numbers as CallDroppedEvent.Cause plus CALL_NOT_ANSWERED at 307, which the dropped set
     * prints as unknown.
     */
    public static class Cause {

        public static final int NORMAL =                        301;
        public static final int TRANSFER =                      302;
        public static final int CONFERENCE =                    303;
        public static final int PROVIDER_OUT_OF_SERVICE =       304;
        public static final int SHUTDOWN =                      305;
        public static final int IMPLEMENTATION_ERROR =          306;
        public static final int CALL_NOT_ANSWERED =             307;
        public static final int UNKNOWN =                       311;

        /**
         * Any value not listed returns "unknown cause: " and the number rather than throwing.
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
                return "SHUTDOWN" ;
            case    IMPLEMENTATION_ERROR:
                return "IMPLEMENTATION_ERROR";
            case    CALL_NOT_ANSWERED:
                return "CALL_NOT_ANSWERED";
            case 	UNKNOWN:
                return "UNKNOWN";
            default:
                return "unknown cause: " + cause;
            }
        }
    }
}
