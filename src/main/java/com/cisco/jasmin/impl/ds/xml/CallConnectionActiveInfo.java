/*
 * Holds a connection-active notification: the shared CallConnectionInfo data plus the last
 * redirect and original called addresses. validate trims these after the parent checks pass, and
 * dispatch sends the object to onCallConnectionActive.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionActiveInfo extends CallConnectionInfo
{

	String lastRedirectAddress = null;
	String originalCalledAddress = null;

	protected CallConnectionActiveInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionActiveInfo(String gcId, String sourceAddress)
	{
		super(gcId, sourceAddress);
	}

	public String getLastRedirectAddress()
	{
		return lastRedirectAddress;
	}

	public String getOriginalCalledAddress()
	{
		return originalCalledAddress;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;

		// Both redirect addresses are optional: blank values become null and never fail
		// validation.
		lastRedirectAddress = verifyAddress(lastRedirectAddress);

		originalCalledAddress = verifyAddress(originalCalledAddress);

		return true;
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionActive(this);
	}

	public String toString()
	{
		return "CallConnectionActiveInfo " + super.toString() + ", lastRedirect=" + lastRedirectAddress
				+ ", originalCalled=" + originalCalledAddress;
	}
}
