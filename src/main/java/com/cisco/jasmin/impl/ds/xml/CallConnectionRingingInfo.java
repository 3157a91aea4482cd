/*
 * Holds a connection-ringing notification with only the shared CallConnectionInfo data, which
 * dispatch routes to onCallConnectionRinging.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionRingingInfo extends CallConnectionInfo {

	protected CallConnectionRingingInfo()
	{
		// Always throws; instances come from the two-argument constructor.
		throw new IllegalStateException("invalid constructor");
	}

	
	protected CallConnectionRingingInfo(String gcId, String sourceAddress)
	{
		super(gcId,sourceAddress);
	}
	
	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionRinging(this);
	}

	public String toString()
	{
		return "CallConnectionRingingInfo " + super.toString();
	}

}
