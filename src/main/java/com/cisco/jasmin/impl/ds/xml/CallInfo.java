/*
 * Root of the notification types. It holds the required global call id and an optional CSeq,
 * provides the trimming helpers that subclasses use in validate, and declares dispatch for routing
 * to a CallInfoListener.
 */
package com.cisco.jasmin.impl.ds.xml;

public abstract class CallInfo
{
	private String  globalCallId = null;
	/**
	 * Stays -1 until setCSeq is called.
	 */
	private long  cSeq = -1;

	protected CallInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallInfo(String gcId)
	{
		if (gcId == null)
			throw new NullPointerException("illegal null gcId"); 

		globalCallId = gcId;
	}

	public String getGlobalCallId()
	{
		return globalCallId;
	}
	
	public boolean validate()
	{
		globalCallId = verifyNonEmptyString(globalCallId);
		// A call id made only of whitespace fails here, even though the constructor accepted it as
		// non-null.
		return globalCallId != null;
	}

	public abstract void dispatch(final CallInfoListener listener);

	static String verifyNonEmptyString(String s)
	{
		if (s == null)
			return null;

		s = s.trim();
		if (s.length() == 0)
			return null;

		return s;
	}

	static String verifyAddress(String s)
	{
		// Applies just the trim and blank check of verifyNonEmptyString.
		s = verifyNonEmptyString(s);
		if (s == null)
			return null;
		
		return s;
	}

	public final long getCSeq() {
		return cSeq;
	}

	public final void setCSeq(long seq)
	{
		cSeq = seq;
	}

}
