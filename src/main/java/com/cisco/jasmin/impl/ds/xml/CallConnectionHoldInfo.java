/*
 * Holds a connection-hold notification with only the shared CallConnectionInfo data, which
 * dispatch routes to onCallConnectionHold.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionHoldInfo extends CallConnectionInfo
{

	protected CallConnectionHoldInfo()
	{
		// Always throws, so instances must use the call id and source address constructor.
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionHoldInfo(String gcId, String sourceAddress)
	{
		super(gcId, sourceAddress);
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionHold(this);
	}

	public String toString()
	{
		return "CallConnectionHoldInfo " + super.toString();
	}

}
