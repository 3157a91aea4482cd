package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
 * The <code>CallConferencedEvent</code> class indicates that a <code>Call</code>
 * is conferenced among other calls.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallConferencedEvent extends CallEvent {

	static final long serialVersionUID = -7509168194186483644L;

    /**
     * Always throws; the public constructor is the only way to get an instance with its fields
     * set.
     */
    protected CallConferencedEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConferencedEvent</code> instance.
     *
     * @param givenCall The <code>Call</code> conferenced to another call.
     * @param survivedCall The resulting <code>Call</code> object of the merged call.
     * @param allGlobalCallIds The global call IDs of all the calls in the conference.
     * @param conferenceControllerDN The device address that the conference is created on.
     * @param participants The addresses of the conference participants.
     * @param source The source of the event.
     */
    public CallConferencedEvent(Call givenCall, Call survivedCall, String[] allGlobalCallIds,
                                String conferenceControllerDN, String[] participants, java.lang.Object source) {
        // The CallEvent constructor rejects a null givenCall before any of the checks below run.
        super(EventId.CALL_CONFERENCED, givenCall, source);
        if (survivedCall == null) {
            throw new NullPointerException("Illegal null survivedCall");
        }
        this.survivedCall = survivedCall;
        if (allGlobalCallIds == null) {
        	throw new NullPointerException("Illegal null allGlobalCallIds");
        }
        // At least two IDs are required because the next step reads index 1.
        if (allGlobalCallIds.length < 2) {
        	throw new IllegalArgumentException("allGlobalCallIds.length=" + allGlobalCallIds.length);
        }
        this.allGlobalCallIds = allGlobalCallIds;
        // The consult call ID is taken as the one of the first two IDs
        // that differs from the survived call's global call ID
        String tmp = (survivedCall.getCallId().getGlobalCallId().equals(allGlobalCallIds[0]))? allGlobalCallIds[1] : allGlobalCallIds[0];
        // The consult array always holds exactly one ID.
        this.consultGlobalCallIds = new String[] {tmp};
        
        if (conferenceControllerDN == null) {
            throw new NullPointerException("Illegal null conferenceControllerDN");
        }
        this.conferenceControllerDN = conferenceControllerDN;
        if (participants == null) {
            throw new NullPointerException("Illegal null participants");
        }
        // The arrays are kept as passed, not copied, so later element changes by the caller show
        // through the getters.
        this.participants = participants;

    }

    /**
     * Return the conferenced <code>Call</code> object.
     */
    public Call getSurvivedCall() {
        return survivedCall;
    }

    /**
     * Return an array containing the global call IDs involved in the conference.
     */
    public String[] getAllGlobalCallIds() {
        return allGlobalCallIds;
    }
    
    /**
     * Return an array containing the global call IDs involved in the consultation.
     */
    public String[] getAllConsultGlobalCallIds() {
        return consultGlobalCallIds;
    }

    /**
     * Return the device address on which the conference is created.
     */
    public String getConferenceControllerDN() {
        return conferenceControllerDN;
    }

    /**
     * Return an array containing the addresses of the conference participants.
     */
    public String[] getAllParticipants() {
        return participants;
    }

    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        listener.onCallConferenced(this);
    }

    /**
     * Both arrays are non-null here because the constructor rejects null; a null element prints as
     * "null".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(EventId.toString(id))
        	.append(", survivedCall=").append(getSurvivedCall())
        	.append("allCalls=[ ");
        for (int i=0; i < allGlobalCallIds.length; i++) {
        	sb.append(allGlobalCallIds[i]).append(' ');
        }
        sb.append("], ").append(LINE_SEPARATOR)
        	.append("controllerAddress=").append(getConferenceControllerDN());
        
        sb.append(", participants=( ");
        for (int i=0; i < participants.length; i++) {
        	sb.append(participants[i]).append(' ');
        }
        sb.append(')').append(LINE_SEPARATOR);
        return sb.toString();
    }

    /**
     * The new resulting <code>Call</code> object of the conference.
     */
    private final Call survivedCall;

    /**
     * An array of global call IDs of all the calls in the conference.
     */
    private final String[] allGlobalCallIds;
    
    /**
     * An array of global call IDs of all the calls in the consultation.
     */
    private final String[] consultGlobalCallIds;

    /**
     * The device address on which the conference is created.
     */
    private final String conferenceControllerDN;

    /**
     *  An array of addresses of the conference participants.
     */
    private final String[] participants;
}
