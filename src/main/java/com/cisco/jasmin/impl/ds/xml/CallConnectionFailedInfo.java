/*
 * Holds a connection-failed notification. getCause maps the cause string from the constructor to a
 * CallConnectionFailedEvent cause code, validate trims it, and dispatch calls
 * onCallConnectionFailed.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.events.CallConnectionFailedEvent;

public class CallConnectionFailedInfo extends CallConnectionInfo 
{
	String cause = null;

	protected CallConnectionFailedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionFailedInfo(String gcId, String sourceAddress, String cause)
	{
		super(gcId, sourceAddress);
		this.cause = cause;
	}
	
	/**
	 * Case-insensitive exact match: "numberUnallocated" gives INVALID_DESTINATION, "callForward"
	 * CALL_FORWARD_ALL, "callForwardBusy" CALL_FORWARD_BUSY and "busy" BUSY. Null or anything else
	 * gives UNKNOWN.
	 */
	public int getCause()
	{
		if(cause == null)
			return CallConnectionFailedEvent.Cause.UNKNOWN;

		if("numberUnallocated".compareToIgnoreCase(cause) == 0)
			return CallConnectionFailedEvent.Cause.INVALID_DESTINATION;

		if("callForward".compareToIgnoreCase(cause) == 0)
			return CallConnectionFailedEvent.Cause.CALL_FORWARD_ALL;

		if("callForwardBusy".compareToIgnoreCase(cause) == 0)
			return CallConnectionFailedEvent.Cause.CALL_FORWARD_BUSY;

		if("busy".compareToIgnoreCase(cause) == 0)
			return CallConnectionFailedEvent.Cause.BUSY;

		return CallConnectionFailedEvent.Cause.UNKNOWN;
	}
		
	public boolean validate()
	{
		if (!super.validate())
			return false;

		// verifyAddress only trims and nulls blank text, so the cause is normalized like any other
		// string and never fails validation.
		cause = verifyAddress(cause);

		return true;
	}
	
	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionFailed(this);
	}

    public String toString()
    {
		return "CallConnectionFailedInfo " + super.toString() + ", cause=" + cause;
	}

}
