/*
 * Holds a call-answered notification: the global call id plus calling and called addresses that
 * package code assigns after construction. validate normalizes the addresses, and dispatch hands
 * the object to onCallAnswered.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallAnsweredInfo extends CallInfo
{
	String callingAddress = null;
	String calledAddress = null;

	CallAnsweredInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallAnsweredInfo(String gcId)
	{
		super(gcId);
	}
	
	public String getCallingAddress()
	{
		return callingAddress;
	}
	
	public String getCalledAddress()
	{
		return calledAddress;
	}
	
	public boolean validate()
	{
		if (!super.validate())
			return false;

		// Blank addresses become null; a missing address never makes validation fail.
		callingAddress = verifyAddress(callingAddress);
		calledAddress = verifyAddress(calledAddress);

		return true;
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallAnswered(this);
	}

	public String toString()
	{
		return "CallAnsweredInfo, gcId=" + getGlobalCallId() + ", calling=" + callingAddress + ", called=" + calledAddress;
	}
}
