/*
 * Base for per-connection notifications. On top of the call id from CallInfo, it keeps the
 * calling, called and source addresses, a parent global call id and a connection type text.
 * Subclasses call validate through super before their own checks, and getType turns the type text
 * into a Call.Type code.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.Call;

public abstract class CallConnectionInfo extends CallInfo
{

	String callingAddress = null;
	String calledAddress = null;
	private String sourceAddress = null;
	String parentGlobalCallId = null;
	String type = null;

	protected CallConnectionInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConnectionInfo(String gcId, String sourceAddress)
	{
		super(gcId);
		// A null source address is replaced by "UnknownDN", so the field starts out non-null.
		if (sourceAddress == null)
			this.sourceAddress = "UnknownDN"; // not good but deal with it ...
		else 
			this.sourceAddress = sourceAddress;
	}
	
	public String getCallingAddress()
	{
		return callingAddress;
	}
	
	public String getCalledAddress()
	{
		return calledAddress;
	}
	
	public String getSourceAddress()
	{
		return sourceAddress;
	}
	
	public String getParentGlobalCallId()
	{
		return parentGlobalCallId;
	}
	
	/**
	 * "direct" and "consult" match case-insensitively; null or any other text gives UNKNOWN.
	 */
	public int getType()
	{
		if(type == null)
			return Call.Type.UNKNOWN;
		
		if("direct".compareToIgnoreCase(type) == 0)
			return Call.Type.DIRECT;
		
		if("consult".compareToIgnoreCase(type) == 0)
			return Call.Type.CONSULT;
		

		return Call.Type.UNKNOWN;
	
		
	}
		
	public boolean validate()
	{
		if (!super.validate())
			return false;

		parentGlobalCallId = verifyNonEmptyString(parentGlobalCallId);
		
		type = verifyNonEmptyString(type);

		sourceAddress = verifyAddress(sourceAddress);
		// The source is the only required address. Because of the placeholder set in the
		// constructor, it is null here only when it was blank, such as "  ".
		if(sourceAddress == null) return false;

		callingAddress = verifyAddress(callingAddress);
		calledAddress = verifyAddress(calledAddress);

		return true;
	}
	
	public String toString()
	{
		return ": gcId=" + getGlobalCallId() + ", calling=" + callingAddress + ", called=" + calledAddress + ", source=" + sourceAddress + ", parentGCId=" + parentGlobalCallId + ", type=" + type;
	}

}
