/*
 * Receives each notification type through its own method. Each info class shown calls exactly one
 * of these from dispatch, so a listener handles an event by its type without casting.
 */
package com.cisco.jasmin.impl.ds.xml;

public interface CallInfoListener
{

	void onCallConnectionActive(final CallConnectionActiveInfo info);
	void onCallConnectionDisconnected(final CallConnectionDisconnectedInfo info);
	void onCallConnectionFailed(final CallConnectionFailedInfo info);
	void onCallConnectionHold(final CallConnectionHoldInfo info);
	void onCallConnectionOffered(final CallConnectionOfferedInfo info);
	void onCallConnectionOriginated(final CallConnectionOriginatedInfo info);
	void onCallConnectionRinging(final CallConnectionRingingInfo info);
	void onCallConnectionUnhold(final CallConnectionUnholdInfo info);

	void onCallAnswered(final CallAnsweredInfo info);
	void onCallConferenced(final CallConferencedInfo info);
	void onCallDropped(final CallDroppedInfo info);
	void onCallTransferred(final CallTransferredInfo info);
}
