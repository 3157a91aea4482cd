package com.cisco.jasmin.events;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;

/**
* Event indicating that a call has been transferred.
*/
public class CallTransferredEvent extends CallEvent {
	static final long serialVersionUID = -4331555856983913593L;
	private final Call survivedCall;
	private final String[] allGlobalCallIds;
	private final String transferor;
	private final String transferee;
	private final String transferTarget;
	private final Call consultCall;
	private final String consultGlobalCallId;

	  /**
	   * This constructor always throws, so every instance has to come through the full constructor
	   * below.
	   */
	  protected CallTransferredEvent(){  throw new IllegalStateException("invalid constructor");  };

	/**
	* Create a call transferred event.
	*
	* @param source the Call this event belongs to
	* @param survivedCall the Call leg that survives the transfer
	* @param allGlobalCallIds the two globalCallIds taking part in the transfer
	* @param transferor the transferor
	* @param transferee the transferee
	* @param transferTarget the transfer target
	* @param consultCall the consultation Call, may be null
	* @param xportSource the source of the event
	*/
	public CallTransferredEvent (Call source, Call survivedCall, String[] allGlobalCallIds,
		String transferor, String transferee, String transferTarget, Call consultCall, Object xportSource ) {
		// CALL_TRANSFERRED is the event id passed to CallEvent; toString prints its name.
		super(EventId.CALL_TRANSFERRED, source, xportSource);

		if  (survivedCall==null) throw new NullPointerException("Illegal null survivedCall");
		this.survivedCall = survivedCall;

		if  (allGlobalCallIds==null) throw new NullPointerException("Illegal null allGlobalCallIds");
		// Exactly two ids are required because the consult id below is chosen as the one of the
		// pair that is not the survivor's.
		if  (allGlobalCallIds.length != 2) throw new IllegalArgumentException("allGlobalCallIds.length=" + allGlobalCallIds.length);
		// The caller's array is kept without copying and handed out by getAllGlobalCallIds. For
		// ids {"A","B"} with a surviving id "A", the consult id becomes "B". If the surviving id
		// matches neither, "A" is used.
		this.allGlobalCallIds = allGlobalCallIds;
		// the consult id is whichever of the two ids is not the surviving call's
		consultGlobalCallId = (survivedCall.getCallId().getGlobalCallId().equals(allGlobalCallIds[0]))?
			allGlobalCallIds[1] : allGlobalCallIds[0];

		if (transferor==null) throw new NullPointerException("Illegal null transferor");
		this.transferor = transferor;

		if (transferee==null) throw new NullPointerException("Illegal null transferee");
		this.transferee = transferee;

		if (transferTarget==null) throw new NullPointerException("Illegal null transferTarget");
		this.transferTarget = transferTarget;

		// consultCall is the only argument that is not checked, and it takes no part in equals or
		// hashCode.
		this.consultCall = consultCall;  // can be null
	}
	/**
	* Get the call that survives the transfer.
	*/
	public Call getSurvivedCall() {
		return survivedCall;
	}
	/**
	* Get the globalCall ID of the call which is not the surviving call.
	*/
	public String getConsultGlobalCallId(){
		return consultGlobalCallId;
	}
	/**
	* Get all the globalCallIds that are participating in this Transfer.
	*/
	public String[] getAllGlobalCallIds() {
		return allGlobalCallIds;
	}
	/**
	* Get the transferor
	*/
	public String getTransferor() {
		return transferor;
	}
	/**
	* Get the transferee
	*/
	public String getTransferee() {
		return transferee;
	}
	/**
	* Get the transfer target
	*/
	public String getTransferTarget() {
		return transferTarget;
	}
	/**
	* Get the consultation Call for the transfer, may be null.
	*/
	public Call getConsultCall() {
		return consultCall;
	}
	/**
	* For comparison of multiple events.
	*/
	public boolean equals(Object obj){
		if (obj instanceof CallTransferredEvent){
			CallTransferredEvent cte = (CallTransferredEvent)obj;
			// The raw id array, consultCall and the source are not compared, so ids given in
			// either order are equal as long as they give the same consult id.
			return ((survivedCall.equals(cte.survivedCall)) &&
					(consultGlobalCallId.equals(cte.consultGlobalCallId))

					&& (transferor.equals(cte.transferor)) &&
					(transferee.equals(cte.transferee)) &&
					(transferTarget.equals(cte.transferTarget)));
		}else {
			return false;
		}
	}
	/**
	* For comparison of multiple events.
	*/
	public int hashCode(){
		// This sums the same five fields that equals uses, so equal events hash alike. Overflow
		// simply wraps.
		return
			(survivedCall.hashCode()) +
			(consultGlobalCallId.hashCode()) +
			(transferor.hashCode()) +
			(transferee.hashCode()) +
			(transferTarget.hashCode());
	}
	/**
	* Dispatch Method for this Type of Event.
	*/
	public void dispatch(CallListener l){
		l.onCallTransferred(this);
	}
	/**
	* For debugging
	*/
	public String toString(){
		final StringBuffer sb = new StringBuffer(512);

		sb.append(EventId.toString(id)).append(" survivedCall=").append(getSurvivedCall()).append("allCalls=[ ");
		for (int i=0; i<allGlobalCallIds.length; i++){
			sb.append(allGlobalCallIds[i]).append(' ');
		}
			sb.append("],").append(LINE_SEPARATOR).
			append(" transferor=").append(getTransferor()).append(", transferee=").append(getTransferee()).append(", transferTarget=").append(getTransferTarget()).
			append(LINE_SEPARATOR);

		return sb.toString();
	}
}
