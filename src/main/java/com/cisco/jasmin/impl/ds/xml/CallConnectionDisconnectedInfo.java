package com.cisco.jasmin.impl.ds.xml;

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
	 * Matching ignores case but needs the whole string, and an unknown or null cause gives 311.
	 * Both busy and normalClearing give 301.
	 */
	public int getCause()
	{
		if (cause == null)
			return 311;

		if ("normalClearing".compareToIgnoreCase(cause) == 0)
			return 301;

		if ("Transfer".compareToIgnoreCase(cause) == 0)
			return 302;

		if ("Conference".compareToIgnoreCase(cause) == 0)
			return 303;

		if ("alertTimeExpired".compareToIgnoreCase(cause) == 0)
			return 307;

		if ("callForwardNoAnswer".compareToIgnoreCase(cause) == 0)
			return 308;

		if ("busy".compareToIgnoreCase(cause) == 0)
			return 301;

		if ("recall".compareToIgnoreCase(cause) == 0)
			return 309;

		if ("numberUnallocated".compareToIgnoreCase(cause) == 0)
			return 310;

		return 311;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;

		// Trimming here lets padded cause strings match in getCause after validate.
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
