package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
 * The <code>CallDroppedEvent</code> class indicates that an
 * outgoing, incoming or conferenced call is dropped.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.CallListener
 * @see com.cisco.jasmin.CallManager
 * @see com.cisco.jasmin.events.CallEvent
 */
public class CallDroppedEvent extends CallEvent {

	static final long serialVersionUID = -7849068137757056040L;
	
    /**
     * Always throws, so only the public constructor creates instances.
     */
    protected CallDroppedEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallDroppedEvent</code> instance.
     *
     * @param call The call that has been dropped.
     * @param cause The cause.
     * @param source The source of the event.
     */
    public CallDroppedEvent(Call call, int cause, java.lang.Object source) {
        super(EventId.CALL_DROPPED, call, source);
        // Not range-checked; an unlisted cause is kept and shown as "unknown cause" by toString.
        this.cause = cause;
    }

    /**
     * Returns the cause for which the call is dropped.
     */
    public int getCause() {
        return cause;
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallDropped(this);
    }

    public String toString() {
        // Cause here resolves to the nested CallDroppedEvent.Cause, not another event's class.
        return super.toString() + ", cause=" + Cause.toString(getCause());
    }

    /**
     * The cause for which the call is dropped.
     */
    private final int cause;

    /**
     * Codes 301 to 306 and 311 match CallInactiveEvent.Cause; 307 has no name here, so it prints
     * as "unknown cause: 307".
     */
    public static class Cause {

        public static final int NORMAL =                        301;
        public static final int TRANSFER =                      302;
        public static final int CONFERENCE =                    303;
        public static final int PROVIDER_OUT_OF_SERVICE =       304;
        public static final int SHUTDOWN =                      305;
        public static final int IMPLEMENTATION_ERROR =          306;
        public static final int UNKNOWN =                       311;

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
            case 	UNKNOWN:
                return "UNKNOWN";
            default:
                return "unknown cause: " + cause;
            }
        }
    }
}
