package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
 * The <code>CallEvent</code> represents a <code>Call</code> event
 * occured on a particular <code>Call</code> object.
 * <P>
 * <TABLE>
 *   <TR>
 *     <TH>Event Id</TH><TH>Corresponding Events</TH><TH>Event Object</TH>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_ACTIVE</TD><TD>CallConnectionActiveEvent</TD><TD>TerminalConnection, MediaDevice</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_DISCONNECTED</TD><TD>CallConnectionDisconnectedEvent</TD><TD>TerminalConnection</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_FAILED</TD><TD>CallConnectionFailedEvent</TD><TD>TerminalConnection</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_HOLD</TD><TD>CallConnectionHoldEvent</TD><TD>TerminalConnection, MediaDevice</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_ORIGINATED</TD><TD>CallConnectionOriginatedEvent</TD><TD>TerminalConnection</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_OFFERED</TD><TD>CallConnectionOfferedEvent</TD><TD>TerminalConnection, MediaDevice</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_RINGING</TD><TD>CallConnectionRingingEvent</TD><TD>TerminalConnection</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONNECTION_UNHOLD</TD><TD>CallConnectionActiveEvent</TD><TD>TerminalConnection, MediaDevice</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_ANSWERED</TD><TD>CallAnsweredEvent</TD><TD>none</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_CONFERENCED</TD><TD>CallConferencedEvent</TD><TD>Call</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_INACTIVE</TD><TD>CallInactiveEvent</TD><TD>none</TD>
 *   </TR>
 *   <TR>
 *     <TD>CALL_DROPPED</TD><TD>CallDroppedEvent</TD><TD>none</TD>
 *   </TR>
 * </TABLE>
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.CallListener
 * @see com.cisco.jasmin.CallManager
 * @see com.cisco.jasmin.events.CallAnsweredEvent
 * @see com.cisco.jasmin.events.CallConferencedEvent
 * @see com.cisco.jasmin.events.CallConnectionActiveEvent
 * @see com.cisco.jasmin.events.CallConnectionDisconnectedEvent
 * @see com.cisco.jasmin.events.CallConnectionFailedEvent
 * @see com.cisco.jasmin.events.CallConnectionHoldEvent
 * @see com.cisco.jasmin.events.CallConnectionOfferedEvent
 * @see com.cisco.jasmin.events.CallConnectionOriginatedEvent
 * @see com.cisco.jasmin.events.CallConnectionRingingEvent
 * @see com.cisco.jasmin.events.CallDroppedEvent
 * @see com.cisco.jasmin.events.CallInactiveEvent
 */
public abstract class CallEvent extends TimedEvent {

	/**
	 * Fixed so serialized events stay readable; changing it makes streams written with the old
	 * value fail to deserialize.
	 */
	static final long serialVersionUID = -7732834143592031642L;
	
    /**
     * Always throws; subclasses must call the protected constructor that takes an ID and a call.
     */
    protected CallEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * The line separator.
     */
    public static String LINE_SEPARATOR = "\n";
    static {
        // Replaces the "\n" default with the platform separator; if reading the property is
        // denied, "\n" stays.
        try {
            LINE_SEPARATOR = System.getProperty("line.separator");
        } catch (SecurityException e) {
        }
    }

    /**
     * CallEvent IDs.
     */
    public static class EventId {

        // CallConnectionXXXEvent ID

        /**
         * A <code>TerminalConnection</code> becomes entering the assigned call.
         */
        public static final int CALL_CONNECTION_ACTIVE =       1001;

        /**
         * A <code>TerminalConnection</code> becomes leaving the assigned call.
         */
        public static final int CALL_CONNECTION_DISCONNECTED = 1002;

        /**
         * A <code>TerminalConnection</code> fails to enter the assigned call.
         */
        public static final int CALL_CONNECTION_FAILED =       1003;

        /**
         * A <code>TerminalConnection</code> enters the hold state.
         */
        public static final int CALL_CONNECTION_HOLD =         1004;

        /**
         * A <code>TerminalConnection</code> is marked to be locally controlled.
         */
        public static final int CALL_CONNECTION_ORIGINATED =   1005;

        /**
         * A <code>TerminalConnection</code> is marked to be remotely controlled.
         */
        public static final int CALL_CONNECTION_OFFERED =      1006;

        /**
         * A specific <code>TerminalConnection</code> is notified while the <code>TerminalConnection</code> starts ringing.
         */
        public static final int CALL_CONNECTION_RINGING =      1007;

        /**
         * A <code>TerminalConnection</code> leaves the hold state and back to the normal active state.
         */
        public static final int CALL_CONNECTION_UNHOLD =       1008;

        /**
         * A facility event is notified by specific <code>TerminalConnection</code>.
         */
        public static final int CALL_FACILITY_EVENT = 1009;

        /**
         * A Call Transferred Info is notified by specific <code>TerminalConnection</code>.
         */
        public static final int CALL_TRANSFERRED_INFO_EVENT = 1010;
        
        // CallXXXEvent ID

        /**
         * This event indicates that the connection to the call has been
         * signaled.
         */
        public static final int CALL_ANSWERED =                2001;

        /**
         * Indicates that a <code>Call</code> is conferenced.
         */
        public static final int CALL_CONFERENCED =             2002;

        /**
         * Indicate that a call is inactive.  No connections exist anymore
         * and no new connections will be added.
         */
        public static final int CALL_INACTIVE =                2003;

        /**
         * Indicate that a <code>Call</code> is dropped and all its
         * participants in the call are disconnected from the call.
         */
        public static final int CALL_DROPPED =                 2004;

        /**
         * Indicate that a <code>Call</code> is transferred to a destination.
         */
        public static final int CALL_TRANSFERRED =  		   2005;

        /**
         * Returns a string representation of the event ID.
         *
         * @param eventId The event ID to convert.
         * @return The string representation.
         */
        public static final String toString(int eventId) {
            // Never throws; an unknown ID returns a message carrying the number. IDs 1001 to 1010
            // are connection-level events and 2001 to 2005 call-level ones.
            switch (eventId) {
            case CALL_CONNECTION_ACTIVE:
                return "CALL_CONNECTION_ACTIVE";
            case CALL_CONNECTION_DISCONNECTED:
                return "CALL_CONNECTION_DISCONNECTED";
            case CALL_CONNECTION_FAILED:
                return "CALL_CONNECTION_FAILED";
            case CALL_CONNECTION_HOLD:
                return "CALL_CONNECTION_HOLD";
            case CALL_CONNECTION_ORIGINATED:
                return "CALL_CONNECTION_ORIGINATED";
            case CALL_CONNECTION_OFFERED:
                return "CALL_CONNECTION_OFFERED";
            case CALL_CONNECTION_RINGING:
                return "CALL_CONNECTION_RINGING";
            case CALL_CONNECTION_UNHOLD:
                return "CALL_CONNECTION_UNHOLD";
            case CALL_FACILITY_EVENT:
                return "CALL_FACILITY_EVENT";
            case CALL_TRANSFERRED_INFO_EVENT:
                return "CALL_TRANSFERRED_INFO_EVENT";
            case CALL_ANSWERED:
                return "CALL_ANSWERED";
            case CALL_CONFERENCED:
                return "CALL_CONFERENCED";
            case CALL_INACTIVE:
                return "CALL_INACTIVE";
            case CALL_DROPPED:
                return "CALL_DROPPED";
            case CALL_TRANSFERRED:
                return "CALL_TRANSFERRED";
            default:
                return "unknown Call eventId: " + eventId;
            }
        }
    }

    /**
     * Construct a <code>CallEvent</code> instance.
     *
     * @param eventId The event ID.
     * @param call The call to which the call event is occurred.
     * @param source The source of the event.
     */
    protected CallEvent(int eventId, Call call, java.lang.Object source) {
        // Java requires the superclass call first, so the source is handled before the call is
        // checked. The ID is stored before the null check, but a throw leaves no instance behind.
        super(source);
        this.id = eventId;
        // Every subclass passes through this check, so getCall and toString can use the call
        // without testing for null.
        if (call == null) {
            throw new NullPointerException("Illegal null call");
        }
        this.call = call;
    }

    /**
     * Return the event ID.
     */
    public int getId() {
        return id;
    }

    /**
     * Return the <code>Call</code> object to which the call event is occurred.
     * <p>
     * @return the Call object  on which the call event occurred
     *
     */
    public Call getCall() {
        // Never null, because the constructor rejects a null call.
        return call;
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public abstract void dispatch(CallListener listener);


    public String toString() {
        // Starts with the ID name and a line break; subclasses append their own fields after this
        // text.
        return EventId.toString(id) + LINE_SEPARATOR + "EVCall=" + call.toString();
    }

    /**
     * The ID of this event.
     */
    protected final int id;

    /**
     * The <code>Call</code> which is the cause of the event.
     */
    protected final Call call;
}
