/*
 * Holds a connection-originated notification with only the shared CallConnectionInfo data, which
 * dispatch routes to onCallConnectionOriginated.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionOriginatedInfo extends CallConnectionInfo
{

	protected CallConnectionOriginatedInfo()
	{
		// Always throws, so only the call id and source address constructor can build one.
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionOriginatedInfo(String gcId, String sourceAddress)
	{
		super(gcId, sourceAddress);
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionOriginated(this);
	}

	public String toString()
	{
		return "CallConnectionOriginatedInfo " + super.toString();
	}

}
