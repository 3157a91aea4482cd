/*
 * Holds a connection-unhold notification with only the shared CallConnectionInfo data, which
 * dispatch routes to onCallConnectionUnhold.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionUnholdInfo extends CallConnectionInfo
{

	protected CallConnectionUnholdInfo()
	{
		// Always throws; instances come from the two-argument constructor.
		throw new IllegalStateException("invalid constructor");
	}


	protected CallConnectionUnholdInfo(String gcId, String sourceAddress)
	{
		super(gcId, sourceAddress);
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionUnhold(this);
	}

	public String toString()
	{
		return "CallConnectionUnholdInfo " + super.toString();
	}

}
