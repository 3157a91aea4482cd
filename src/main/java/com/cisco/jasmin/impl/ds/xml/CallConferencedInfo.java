/*
 * Holds a conference notification built on CallMergingInfo, adding the controller, the new
 * participant, the connections that existed before the merge and a participant list. validate
 * normalizes the addresses and decides whether the notification is usable, and dispatch routes it
 * to onCallConferenced.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.impl.ds.log.Log;

public class CallConferencedInfo extends CallMergingInfo
{

	String controller = null;
	CallConnectionPair[] oldConnections = null;
	String newParticipant = null;
	String[] participants = null;

	CallConferencedInfo()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected CallConferencedInfo(String gcId)
	{
		super(gcId);
	}

	public String getController()
	{
		return controller;
	}

	public CallConnectionPair[] getOldConnections()
	{
		return oldConnections;
	}

	public String getNewParticipant()
	{
		return newParticipant;
	}

	public String[] getParticipants()
	{
		return participants;
	}

	public boolean validate()
	{
		if (!super.validate())
			return false;
		
		controller = verifyAddress(controller);
		// From here on controller is never null; a missing or blank value becomes the placeholder
		// "UnknownDN".
		if(controller == null) controller = "UnknownDN"; // not good but deal with it ...
		
		newParticipant = verifyAddress(newParticipant);
		if(newParticipant == null) newParticipant = "UnknownDN"; // not good but deal with it ...

		// Checked after the placeholders are applied, so a failed validation still leaves
		// controller and newParticipant changed; the elements of the array are not checked.
		if (oldConnections == null)
			return false;
		
		String[] tmp = getAllGlobalCallIds();
		// Validation passes only when exactly two global call ids are present.
		return tmp != null && tmp.length == 2;
	}

	public void dispatch(final CallInfoListener listener)
	{
		listener.onCallConferenced(this);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("CallConferencedInfo");
		super.getInfo(sb);
		sb.append(Log.LINE_SEPARATOR).append(", controller=").append(controller).append(", newParticipant=[")
				.append(getConsultGlobalCallId()).append(':').append(newParticipant).append(']').append(Log.LINE_SEPARATOR);
		sb.append(", oldConnections= (");
		// Each DN is followed by a space, so connections "1001" and "1002" print as "(1001 1002
		// )"; a null array prints "()".
		if (oldConnections != null)
			for (int i=0; i < oldConnections.length; ++i)
				sb.append(oldConnections[i].getDN()).append(' ');
		sb.append(')');
		return sb.toString();
	}

}
