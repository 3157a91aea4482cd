package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionFailedInfo extends CallConnectionInfo 
{
	String cause = null;

	protected CallConnectionFailedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionFailedInfo(String gcId, String sourceAddress, String cause)
	{
		super(gcId, sourceAddress);
		this.cause = cause;
	}
	
	/**
	 * Matching ignores case; busy gives 486, and unknown or null gives 311.
	 */
	public int getCause()
	{
		if(cause == null)
			return 311;

		if("numberUnallocated".compareToIgnoreCase(cause) == 0)
			return 300;

		if("callForward".compareToIgnoreCase(cause) == 0)
			return 301;

		if("callForwardBusy".compareToIgnoreCase(cause) == 0)
			return 302;

		if("busy".compareToIgnoreCase(cause) == 0)
			return 486;

		return 311;
	}
		
	public boolean validate()
	{
		if (!super.validate())
			return false;

		// A blank cause becomes null, so getCause then returns 311.
		cause = verifyAddress(cause);

		return true;
	}
	
	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConnectionFailed(this);
	}

    public String toString()
    {
		return "CallConnectionFailedInfo " + super.toString() + ", cause=" + cause;
	}

}
