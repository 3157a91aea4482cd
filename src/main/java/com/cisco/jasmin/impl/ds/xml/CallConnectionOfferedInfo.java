/*
 * Holds a connection-offered notification: the shared CallConnectionInfo data plus the last
 * redirect and original called addresses. validate trims these after the parent checks pass, and
 * dispatch sends the object to onCallConnectionOffered.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionOfferedInfo extends CallConnectionInfo
{

	String lastRedirectAddress = null;
	String originalCalledAddress = null;

	protected CallConnectionOfferedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionOfferedInfo(String gcId, String sourceAddress)
	{
		super(gcId,sourceAddress);
	}
	
	public String getLastRedirectAddress()
	{
		return (lastRedirectAddress);
	}
	
	public String getOriginalCalledAddress()
	{
		return (originalCalledAddress);
	}


	public boolean validate()
	{
		if (!super.validate())
			return false;

		// Both are optional; blank values become null without failing validation.
		lastRedirectAddress = verifyAddress(lastRedirectAddress);
		originalCalledAddress = verifyAddress(originalCalledAddress);

		return true;
	}
	
	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionOffered(this);
	}

	public String toString()
	{
		return "CallConnectionOfferedInfo " + super.toString() + ", lastRedirect=" + lastRedirectAddress + ", originalCalled=" + originalCalledAddress;
	}

}
