package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
 * The <code>CallAnsweredEvent</code> class indicates that an
 * incoming <code>Call</code> is answered by user.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public class CallAnsweredEvent extends CallEvent {

	static final long serialVersionUID = 2163922956433339196L;
	
    /**
     * Throws unconditionally, so an instance can only come from the public constructor that
     * supplies a call.
     */
    protected CallAnsweredEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallAnsweredEvent</code> instance.
     *
     * @param call The incoming call which has been answered.
     * @param source The source of the event.
     */
    public CallAnsweredEvent(Call call, java.lang.Object source) {
        super(EventId.CALL_ANSWERED, call, source);
    }


    /**
     * Dispatch this event to a specified <code>CallListener</code>.
     */
    public void dispatch(CallListener listener) {
        // Double dispatch: the listener's onCallAnswered overload is chosen here, not by the
        // caller.
        listener.onCallAnswered(this);
    }
}
