/*
 * Holds a connection-disconnected notification. getCause turns the cause string given to the
 * constructor into a CallConnectionDisconnectedEvent cause code, validate trims that cause, and
 * dispatch sends the object to onCallConnectionDisconnected.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;

public class CallConnectionDisconnectedInfo extends CallConnectionInfo
{

	private String cause = null;

	protected CallConnectionDisconnectedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionDisconnectedInfo(String gcId, String sourceAddress, String cause)
	{
		super(gcId, sourceAddress);
		this.cause = cause;
	}

	/**
	 * Matches the cause case-insensitively against fixed names. "normalClearing" and "busy" both
	 * give NORMAL, "recall" gives TRANSFER_FAILED, and null or any other text gives UNKNOWN.
	 */
	public int getCause()
	{
		if (cause == null)
			return CallConnectionDisconnectedEvent.Cause.UNKNOWN;

		// Matching is exact apart from case, so " busy" with a leading space yields UNKNOWN unless
		// validate has trimmed it first.
		if ("normalClearing".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.NORMAL;

		if ("Transfer".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.TRANSFER;

		if ("Conference".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.CONFERENCE;

		if ("alertTimeExpired".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.CALL_NOT_ANSWERED;

		if ("callForwardNoAnswer".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.CALL_FORWARD_NOT_ANSWERED;

		if ("busy".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.NORMAL;

		if ("recall".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.TRANSFER_FAILED;

		if ("numberUnallocated".compareToIgnoreCase(cause) == 0)
			return CallConnectionDisconnectedEvent.Cause.NUMBER_UNALLOCATED;

		return CallConnectionDisconnectedEvent.Cause.UNKNOWN;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;

		// A blank cause becomes null, which getCause reports as UNKNOWN; the cause never makes
		// validation fail.
		cause = verifyNonEmptyString(cause);

		return true;
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionDisconnected(this);
	}

	public String toString()
	{
		return "CallConnectionDisconnectedInfo " + super.toString() + ", cause=" + cause;
	}
}
