package com.cisco.jasmin.impl.ds.xml;

public class CallDroppedInfo extends CallInfo
{
	String cause = null;

	CallDroppedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallDroppedInfo(String gcId, String cause)
	{
		super(gcId);
		this.cause = cause;
	}

	/**
	 * Matching ignores case; busy and normalClearing both give 301, and unknown or null gives 311.
	 */
	public int getCause()
	{
		if (cause == null)
			return 311;

		if("normalClearing".compareToIgnoreCase(cause) == 0)
			return 301;

		if("Transfer".compareToIgnoreCase(cause) == 0)
			return 302;

		if("Conference".compareToIgnoreCase(cause) == 0)
			return 303;

		if("busy".compareToIgnoreCase(cause) == 0)
			return 301;

		return 311;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;

		// Trims the cause, or makes it null when it is blank.
		cause = verifyNonEmptyString(cause);

		return true;
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallDropped(this);
	}

	public String toString()
	{
		return "CallDroppedInfo, gcId=" + getGlobalCallId() + ", cause=" + cause;
	}
}
