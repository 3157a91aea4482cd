/*
 * Pairs a global call id with a DN. Instances are built only through create, which trims both
 * values and returns null instead of an object when either is null or blank.
 */
package com.cisco.jasmin.impl.ds.xml;

public class CallConnectionPair
{

	private final String  globalCallId;
	private final String  dn;

	static CallConnectionPair create(String globalCallId,  String dn)
	{
		String s1 = CallInfo.verifyNonEmptyString(globalCallId);
		String s2 = CallInfo.verifyAddress(dn);

		// Returning null here means a caller gets no object for unusable input, so the null checks
		// in the private constructor never fire on this path.
		if (s1 == null|| s2 == null)
			return null;
		
		return new CallConnectionPair(s1, s2);
	}

	CallConnectionPair()
	{
		throw new IllegalStateException("invalid constructor");
	}

	private CallConnectionPair(String globalCallId, String dn)
	{
		if (globalCallId == null)
			throw new NullPointerException("illegal null globalCallId"); 

		this.globalCallId = globalCallId;

		if (dn == null)
			throw new NullPointerException("illegal null dn"); 

		this.dn = dn;
	}

	public String getDN()
	{
		return dn;
	}

	public String getGlobalCallId()
	{
		return globalCallId;
	}

	public String toString()
	{
		return "CallConnPair: gcId=" + getGlobalCallId() + ", dn=" + getDN();
	}

}
