/*
 * Holds a call-dropped notification. getCause maps the cause string to a CallDroppedEvent cause
 * code, validate trims it, and dispatch calls onCallDropped.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.events.CallDroppedEvent;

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
	 * Case-insensitive exact match: "normalClearing" and "busy" both give NORMAL, "Transfer" and
	 * "Conference" get their own codes, and null or other text gives UNKNOWN.
	 */
	public int getCause()
	{
		if (cause == null)
			return CallDroppedEvent.Cause.UNKNOWN;

		if("normalClearing".compareToIgnoreCase(cause) == 0)
			return CallDroppedEvent.Cause.NORMAL;

		if("Transfer".compareToIgnoreCase(cause) == 0)
			return CallDroppedEvent.Cause.TRANSFER;

		if("Conference".compareToIgnoreCase(cause) == 0)
			return CallDroppedEvent.Cause.CONFERENCE;

		if("busy".compareToIgnoreCase(cause) == 0)
			return CallDroppedEvent.Cause.NORMAL;

		return CallDroppedEvent.Cause.UNKNOWN;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;

		// A blank cause becomes null, which getCause reads as UNKNOWN; the cause never fails
		// validation.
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
