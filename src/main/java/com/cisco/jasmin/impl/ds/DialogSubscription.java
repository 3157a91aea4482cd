package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Connection;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.events.CallAnsweredEvent;
import com.cisco.jasmin.events.CallConferencedEvent;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.CallConnectionHoldEvent;
import com.cisco.jasmin.events.CallConnectionOfferedEvent;
import com.cisco.jasmin.events.CallConnectionOriginatedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.CallTransferredEvent;
import com.cisco.jasmin.impl.CallListenersArray;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl;
import com.cisco.jasmin.impl.ds.xml.CallAnsweredInfo;
import com.cisco.jasmin.impl.ds.xml.CallConferencedInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionActiveInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionDisconnectedInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionFailedInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionHoldInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionOfferedInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionOriginatedInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionPair;
import com.cisco.jasmin.impl.ds.xml.CallConnectionRingingInfo;
import com.cisco.jasmin.impl.ds.xml.CallConnectionUnholdInfo;
import com.cisco.jasmin.impl.ds.xml.CallDroppedInfo;
import com.cisco.jasmin.impl.ds.xml.CallInfo;
import com.cisco.jasmin.impl.ds.xml.CallInfoListener;
import com.cisco.jasmin.impl.ds.xml.CallMergingInfo;
import com.cisco.jasmin.impl.ds.xml.CallTransferredInfo;
import com.cisco.jasmin.impl.ds.xml.DialogProcessor;
import com.cisco.jasmin.impl.ds.xml.DummyCallInfo;
import com.cisco.jasmin.impl.ds.xml.XMLUtil;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipEventPackage;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

/**
 * This class is part of the xml dialog package.<P>
 * Represents xml Dialog Subscription. This means it subscribes to the xml dialog events
 * of a specific Line. Events processed:
 * <UL>
 * <LI>CallAnsweredEvent (dispatched to CallImpl)
 * <LI>CallConferencedEvent (dispatched to CallImpl)
 * <LI>CallDroppedEvent (dispatched to CallImpl)
 * <LI>CallTransferredEvent (dispatched to CallImpl)
 * <LI>CallConnectionActiveEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionDisconnectedEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionFailedEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionHoldEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionOriginatedEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionOfferedEvent (dispatched to ConnectionImpl)
 * <LI>CallConnectionRingingEvent (dispatched to ConnectionImpl)
 * </UL>
 * The parsing of notifications is delegated to the DialogProcessor class; the resulting
 * CallInfo dispatches the callback methods of com.cisco.jasmin.impl.ds.xml.CallInfoListener.<P>
 * Mechanism to provide correct sequence of notifications with cSeq check: 
 * <UL>
 * <LI>Received Notify is parsed into CallInfo. If parsing fails, CallInfo is set
 * to null. If nextCSeq  == cSeq or nextCSeq == -1L, then nextCSeq = cSeq + 1L, dispatch,
 * and check if there are postponed subsequent notifications to process.
 * <LI>If cSeq != nextCSeq, then postpone dispatch.
 * </UL>
 */
public class DialogSubscription extends AbstractSubscription implements CallInfoListener
{
	static final DsByteString TYPE = new DsByteString("application");
	static final DsByteString SUB_TYPE = new DsByteString("csta+xml");
	static final DsByteString DIALOG_CONTENT_TYPE = new DsByteString("application/csta+xml");
	static final DsByteString DS_DIALOG_EVENT_NAME = new DsByteString("dialog");
	static final DsSipEventPackage dialogEventPackage = DsSipEventPackage.add(DS_DIALOG_EVENT_NAME,
									60L,
									0L,
									false,
									(short)2);
	/**
	 * -1 means no NOTIFY has been handled since construction or the last refresh.
	 */
	private long nextCSeq = -1L; 
	// postponed CallInfo keyed by cSeq
	private final Map postponedInfo = new HashMap(5);
    
	/**
	 * The constructor MUST not be called.
	 */
	protected DialogSubscription ()
	{
		// The superclass constructor runs before the throw. Only the Line-based constructor yields
		// a usable instance.
		super();
		throw new IllegalStateException("invalid constructor");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param line the subscription Line
	 */
	DialogSubscription (AbstractLine line)
	{
		super(line, TYPE, SUB_TYPE, dialogEventPackage,
				line.getConfiguration().getSubscriptionTimeInterval(),
				line.getConfiguration().getProxyHost(),
				line.getConfiguration().getProxyPort(),
				line.getProviderImpl().getSubscriptionTransportType());
	}
    
	/**
	 * Refresh the subscription.
	 */
	@Override
	synchronized void refresh()
	{
		if (Log.isEnabled(Log.DEBUG2)) Log.debug2("Refresh -- Dialog Subscription for " + line);
		// After a refresh the next NOTIFY is accepted whatever its cSeq, and infos parked under
		// the old numbering are dropped.
		nextCSeq = -1L;
		postponedInfo.clear();
	}
    
	//-------------------------------
	// *** Methods called by DsSipSubscriber 
	//------------------------------- 
	
	/**
	 * DsSipSubscriber call-back method; 
	 * send a 200 OK for the received NOTIFY
	 *
	 */
	@Override
	public void notified(DsSipSubscriber subscriber,
                      DsSipServerTransaction notifyTxn,
                      DsByteString state, long expires)
	{
		processAccepted(subscriber);
		// skip expires checking
		DsSipRequest notify = notifyTxn.getRequest();
		DsByteString dsBody = notify.getBody();
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2("Dialog Subscription notified for " + line + ", body=[" + dsBody + "], cSeq=" + notify.getCSeqNumber());
		// The 200 is sent before the body is examined. An unparsable or invalid NOTIFY is still
		// acknowledged.
		SipUtil.sendResponseToNotify(subscriber, notifyTxn, 200);
		CallInfo info = null;
		try // try to get CallInfo
		{
			// Parsing runs outside the object lock, so concurrent NOTIFYs may finish in any order.
			// Only the cSeq check in dispatch() restores the sending order.
			info = getCallInfo(notify);
		}
		catch (Exception e)
		{
			Log.log("XML_PROCESSING_ERROR",
						new Object[] { dsBody, e });
		}
		// keep the cSeq sequence even if the Notify carries no usable info
		if (info == null)
		{
			// A null info covers a missing content type, a wrong type, an empty body, a parse
			// failure and a failed validate(). In all of these cases only the cSeq bookkeeping
			// happens.
			updateNextCSeq(notify);
			return;
		}
		if (Log.isEnabled(Log.DEBUG2)) Log.debug2("DialogSubscription from " + line
					+ " process: " + info + ", cSeq=" + info.getCSeq());
		try
		{
			dispatch(info);
		}
		catch (Exception e)
		{
			Log.log("CALL_INFO_PROCESSING_ERROR", new Object[] { info, e });
		}
	}
	
	/**
	 * Get the CallInfo.
	 * 
	 * @param notify the notify request
	 * @return the CallInfo built from the notification or null in case of failure
	 */
	private CallInfo getCallInfo(DsSipRequest notify)
	{
		DsByteString dsContentType = notify.getContentType();
		// A missing content type returns null without a log entry, unlike a wrong one.
		if (dsContentType == null)
			return null;
		if (!DIALOG_CONTENT_TYPE.equalsIgnoreCase(dsContentType))
		{
			Log.log("SUBSCRIPTION_MESSAGE_ERROR",
								new Object[]{ "dialog", "invalid ContentType="
								+ dsContentType + ", expected " + DIALOG_CONTENT_TYPE, notify,
								new Long(nextCSeq) });
			return null;
		}
		DsByteString dsBody = notify.getBody();
		if (dsBody == null)
		{
			Log.log("SUBSCRIPTION_MESSAGE_ERROR",
					new Object[]{ "dialog", "dsBody == null", notify,
								new Long(nextCSeq) });
			return null;
		}
		String body = dsBody.toString();
		DocumentBuilder parser = XMLUtil.getXMLParser();
		CallInfo info = DialogProcessor.getCallInfo(parser, body);
		if (info == null)
		{
			Log.log("INVALID_CALL_INFO", new Object[]{ "parser error", info, body });
			return null;
		}
		// The cSeq must be set before validate() and before ordering. dispatch() and the parking
		// map key on it.
		info.setCSeq(notify.getCSeqNumber());
		boolean success = info.validate();
		if (!success)
		{
			Log.log("INVALID_CALL_INFO", new Object[]{ "invalid info", info, body });
			return null;
		}
		return info;
	}
	
	/**
	 * Check the CSeq of this notification.
	 * 
	 * @param notify the current notify
	 */
	private synchronized void updateNextCSeq(DsSipRequest notify)
	{
		long cSeq = notify.getCSeqNumber();
		// This uses the same ordering rule as dispatch(). A failed NOTIFY arriving early is
		// parked, and one arriving in turn only advances the counter.
		if ((nextCSeq != cSeq) && (nextCSeq != -1L))
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
						+ " Postpone processing DummyCallInfo cSeq=" + cSeq + " because nextCSeq=" + nextCSeq);
			// A NOTIFY that gave no CallInfo still takes its cSeq slot. Without this placeholder,
			// every later cSeq would stay parked behind the gap.
			postponedInfo.put(new Long(cSeq), new DummyCallInfo(cSeq));
			return;
		}
		nextCSeq = cSeq + 1L;
		tryNextPostponed();
	}

	/**
	 * Dispatch the call info in the correct order.
	 * 
	 * @param info the call info to dispatch in the correct order
	 */
	private synchronized void dispatch(CallInfo info)
	{
		// A NOTIFY is dispatched only when its cSeq equals nextCSeq, or when nothing has been
		// handled yet (-1). Any other cSeq is parked in postponedInfo under its own cSeq. For
		// example, with nextCSeq 4, a cSeq 6 is parked. Then 4 is dispatched and nextCSeq becomes
		// 5. When 5 arrives it is dispatched, nextCSeq becomes 6, and the parked 6 follows at
		// once.
		if ((info.getCSeq() != nextCSeq) && (nextCSeq != -1L))
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
						+ " Postpone processing " + info + ", cSeq=" + info.getCSeq() + " because nextCSeq=" + nextCSeq);
			postponedInfo.put(new Long(info.getCSeq()), info);
			return;
		}
		try
		{
			// A failing listener is logged here and does not stop the sequence. nextCSeq still
			// advances, so later NOTIFYs are not held forever.
			info.dispatch(this);
		}
		catch (Exception e)
		{
			Log.log("CALL_INFO_PROCESSING_ERROR", new Object[] { info, e });
		}
		nextCSeq = info.getCSeq() + 1L;
		tryNextPostponed();
	}
    
	/**
	 * Try to dispatch the next subsequent CallInfo.
	 */
	private synchronized void tryNextPostponed()
	{
		if (postponedInfo.size() == 0)
			return;
		// Removing the entry, not just reading it, ensures each parked info is dispatched once.
		CallInfo nextCallInfo = (CallInfo) (postponedInfo.remove(new Long(nextCSeq)));
		if (nextCallInfo == null)
			return;
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2("DialogSubscription from " + line
					+ " Try to process NEXT " + nextCallInfo + ", cSeq=" + nextCallInfo.getCSeq());
		// dispatch() and tryNextPostponed() call each other. Each consecutive parked cSeq adds one
		// level, and the reentrant object lock is held throughout.
		dispatch(nextCallInfo);
	}

	//--------------------------------------
	// *** Implementation of CallInfoListener
	//-------------------------------------- 
    
    
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionActive(com.cisco.jasmin.impl.ds.xml.CallConnectionActiveInfo)
	 */
	@Override
	public void onCallConnectionActive(CallConnectionActiveInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		CallImpl call = conn.getCallImpl();
		if (info.getLastRedirectAddress() != null)
		{
			call.setLastRedirectedDN(info.getLastRedirectAddress());
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("setLastRedirectedDN " + info.getLastRedirectAddress()
							+ " to " + call);
		}
		if (info.getOriginalCalledAddress() != null)
		{
			call.setOriginalCalledDN(info.getOriginalCalledAddress());
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("setOriginalCalledDN " + info.getOriginalCalledAddress()
							+ " to " + call);
		}
		int cause;
		int state = conn.getState();
		switch (state)
		{
		// A connection already in 330 gets no further active event.
		case Connection.State.ACTIVE:
			return;
		case Connection.State.IDLE:
		case Connection.State.OFFERED:
		case Connection.State.RINGING:
			cause = CallConnectionActiveEvent.Cause.ANSWERED;
			break;
		// Only state 335 gives cause 2001, and all other accepted states give 2002.
		case Connection.State.ORIGINATED:
			cause = CallConnectionActiveEvent.Cause.ORIGINATED;
			break;
		// An unexpected state is logged but still dispatched with cause 2002.
		default:
			Log.log("INVALID_CONNECTION_ACTIVE_INFO", new Object[] { call, conn, info });
			cause = CallConnectionActiveEvent.Cause.ANSWERED;
		}
		AbstractLine connLine = (AbstractLine)conn.getLine();
		// For a remote line, a cause 2002 active event first makes sure the calling party has a
		// connection.
		if ((cause == CallConnectionActiveEvent.Cause.ANSWERED)
					&& !connLine.isLocal())
		{
			checkCallingConnection(call, info);
		}
		CallConnectionActiveEvent event = new CallConnectionActiveEvent(conn, cause, info.getLastRedirectAddress(), info);
		conn.dispatchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionDisconnected(com.cisco.jasmin.impl.ds.xml.CallConnectionDisconnectedInfo)
	 */
	@Override
	public void onCallConnectionDisconnected(CallConnectionDisconnectedInfo info)
	{
		ConnectionImpl conn = getConnection(info, false);
		if (conn == null)
			return;
		CallConnectionDisconnectedEvent event = new CallConnectionDisconnectedEvent(conn, info.getCause(), CallConnectionDisconnectedEvent.DisconnectType.UNKNOWN_DISCONNECT, info);
		conn.dispatchEvent(event);
	}
   
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionFailed(com.cisco.jasmin.impl.ds.xml.CallConnectionFailedInfo)
	 */
	@Override
	public void onCallConnectionFailed(CallConnectionFailedInfo info)
	{
		ConnectionImpl conn = getConnection(info, false);
		if (conn == null)
			return;
		CallConnectionFailedEvent event = new CallConnectionFailedEvent(conn, info.getCause(), info);
		conn.dispatchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionHold(com.cisco.jasmin.impl.ds.xml.CallConnectionHoldInfo)
	 */
	@Override
	public void onCallConnectionHold(CallConnectionHoldInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		AbstractLine line = (AbstractLine)conn.getLine();
		// On a local line, hold is ignored while the connection is in state 330.
		if (line.isLocal() && (conn.getState() == Connection.State.ACTIVE))
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("Ignore " + info + " for Local " + line + ", " + conn);
			return;
		}
		CallConnectionHoldEvent event = new CallConnectionHoldEvent(conn, info);
		conn.dispatchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionOffered(com.cisco.jasmin.impl.ds.xml.CallConnectionOfferedInfo)
	 */
	@Override
	public void onCallConnectionOffered(CallConnectionOfferedInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		CallImpl call = conn.getCallImpl();
		if (info.getLastRedirectAddress() != null)
		{
			call.setLastRedirectedDN(info.getLastRedirectAddress());
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("setLastRedirectedDN " + info.getLastRedirectAddress()
							+ " to " + call);
		}
		if (info.getOriginalCalledAddress() != null)
		{
			call.setOriginalCalledDN(info.getOriginalCalledAddress());
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("setOriginalCalledDN " + info.getOriginalCalledAddress()
							+ " to " + call);
		}
		// If the call is not ready, the offered event is not dispatched here, and this method does
		// not retry it.
		if (!call.isReadyToOffer(conn, false))
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2(line + " Postropned dispatch CallConnectionOfferedEvent for "
							+ info + " because not processed in NewInvitationCallback!");
			return;
		}
		AbstractLine connLine = (AbstractLine)conn.getLine();
		if (!connLine.isLocal())
		{
			checkCallingConnection(conn.getCallImpl(), info);
		}
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2(connLine.toString() + ", local=" + connLine.isLocal()
					+ ", gcId=" + conn.getCallImpl().getGlobalCallId()
					+ " dispatch CallConnectionOfferedEvent");
		CallConnectionOfferedEvent event = new CallConnectionOfferedEvent(conn, info);
		conn.dispatchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionOriginated(com.cisco.jasmin.impl.ds.xml.CallConnectionOriginatedInfo)
	 */
	@Override
	public void onCallConnectionOriginated(CallConnectionOriginatedInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		CallConnectionOriginatedEvent event = new CallConnectionOriginatedEvent(conn, info);
		conn.dispatchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionRinging(com.cisco.jasmin.impl.ds.xml.CallConnectionRingingInfo)
	 */
	@Override
	public void onCallConnectionRinging(CallConnectionRingingInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		AbstractLine connLine = (AbstractLine)conn.getLine();
		if (!connLine.isLocal())
		{
			checkCallingConnection(conn.getCallImpl(), info);
		}
		CallConnectionRingingEvent event = new CallConnectionRingingEvent(conn, info);
		conn.dispatchEvent(event);
	}
	
	/**
	 * Check calling Connection for any call-info.
	 * Called for active/offered/ringing events to avoid missing of calling connections.
	 *  
	 * @param call Call instance
	 * @param info Call Connection Info instance
	 */
	private void checkCallingConnection(CallImpl call, CallConnectionInfo info)
	{
		if (info.getCallingAddress() == null)
			return;
		// The call lock keeps the lookup and the creation together, so two threads cannot both add
		// the calling connection.
		synchronized (call)
		{
			ConnectionImpl conn = call.getConnectionByDN(info.getCallingAddress());
			if (conn == null)
			{
				// A calling connection found missing is created in state 330.
				conn = call.createConnection(provider.getLine(info.getCallingAddress()),
												Connection.State.ACTIVE, null, null, true);
				if (Log.isEnabled(Log.DEBUG2))
				{
					Log.debug2("DialogSubscription from " + line
							+ " create Calling connection " + conn);
				}
			}
		}
	}
    
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConnectionUnhold(com.cisco.jasmin.impl.ds.xml.CallConnectionUnholdInfo)
	 */
	@Override
	public void onCallConnectionUnhold(CallConnectionUnholdInfo info)
	{
		ConnectionImpl conn = getConnection(info, true);
		if (conn == null)
			return;
		AbstractLine line = (AbstractLine)conn.getLine();
		// Unhold is ignored on local lines.
		if (line.isLocal())
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("Ignore " + info + " for Local " + line);
			return;
		}
		String lastRedirectAddress = conn.getCallImpl().getLastRedirectedDN();
		// Unhold is reported as an active event with cause 2003. The redirect DN comes from the
		// call, not from the info.
		CallConnectionActiveEvent event = new CallConnectionActiveEvent(conn,
							CallConnectionActiveEvent.Cause.UNHOLD, lastRedirectAddress, info);
		conn.dispatchEvent(event);
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallAnswered(com.cisco.jasmin.impl.ds.xml.CallAnsweredInfo)
	 */
	@Override
	public void onCallAnswered(CallAnsweredInfo info)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl call = callManager.getCallByGlobalCallId(info.getGlobalCallId());
		// Answered and dropped infos never create a call. An unknown gcId is only logged.
		if (call == null)
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2(line + " process " + info + ": call not found");
			return;
		}
		CallAnsweredEvent event = new CallAnsweredEvent(call, info);
		call.processCallAnsweredEvent(event);
	}
    
	/* (non-Javadoc)
	 * 
	 * We must copy connections from consult call (if exists) to survived call.
	 * 
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallConferenced(com.cisco.jasmin.impl.ds.xml.CallConferencedInfo)
	 */
	@Override
	public void onCallConferenced(CallConferencedInfo info)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl survivedCall;
		CallListener[] listeners;
		// Listener collection and survived-call lookup share the callManager lock.
		// processCallMerging registers the survived call if it is absent, so the lookup sees it.
		synchronized (callManager)
		{
			listeners = processCallMerging(info);
			survivedCall = callManager.getCallByGlobalCallId(info.getSurvivedGlobalCallId());
		}
		if ((listeners == null) || (survivedCall == null))
			return;
		// The callManager lock is released before the call is locked. This class always takes
		// callManager before a call, never the reverse.
		synchronized (survivedCall)
		{
			// Check the connections of the old call against the controller:
			// A calls B, then calls C, and conferences all; either side may be the new participant.
			CallConnectionPair[] ccps = info.getOldConnections();
			for (int i = 0; i < ccps.length; i++)
			{
				CallConnectionPair ccp = ccps[i];
				// A null DN or controller throws here. The exception ends the handler and is
				// logged by dispatch(), and the cSeq sequence still advances.
				checkSurvivedCall(survivedCall, ccp.getDN(), info.getController());
			}
			// A calls B, then consults C, and conferences all without connections:
			// recreate the consult Connection for the new participant
			checkConsultCall(survivedCall, info.getConsultGlobalCallId(),
								info.getController(), info.getNewParticipant());
			// The first copy runs without events, so the survived call holds every consult
			// connection before listeners see the conference.
			copyAllConnections(info.getConsultGlobalCallId(), survivedCall, info.getController(), false);
            setRemoteMediaTerminal(survivedCall, info.getParticipants());
		}
        CallConferencedEvent event;
		event = new CallConferencedEvent(survivedCall, // old call
                                         survivedCall, // new call
                                         info.getAllGlobalCallIds(), // gcIds
                                         info.getController(), // controller
										info.getParticipants(), // participants
										info);
        survivedCall.processCallConferencedEvent(event, listeners);
		// The second pass runs after the conference event. By now the connections exist, and an
		// event fires only where a state differs from the consult call's state.
		copyAllConnections(info.getConsultGlobalCallId(), survivedCall, info.getController(), true);
	}
    
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallDropped(com.cisco.jasmin.impl.ds.xml.CallDroppedInfo)
	 */
	@Override
	public void onCallDropped(CallDroppedInfo info)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl call = callManager.getCallByGlobalCallId(info.getGlobalCallId());
		if (call == null)
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("Dialog subscription from " + line + " process " + info + ": call not found");
			return;
		}
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2("Dialog subscription from " + line + " .Drop. "
						+ call + ", processing " + info);
		CallDroppedEvent event = new CallDroppedEvent(call, info.getCause(), info);
		call.processCallDroppedEvent(event);
	}

	/* (non-Javadoc)
	 * 
	 * We must copy connections from consult call (if exists) to survived call.
	 * 
	 * @see com.cisco.jasmin.impl.ds.xml.CallInfoListener#onCallTransferred(com.cisco.jasmin.impl.ds.xml.CallTransferredInfo)
	 */
	@Override
	public void onCallTransferred(CallTransferredInfo info)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl survivedCall;
		CallListener[] listeners;
		synchronized (callManager)
		{
			listeners = processCallMerging(info);
			survivedCall = callManager.getCallByGlobalCallId(info.getSurvivedGlobalCallId());
		}
		if ((listeners == null) || (survivedCall == null))
			return;
		synchronized (survivedCall)
		{
			checkSurvivedCall(survivedCall, info.getTransferee(), info.getTransferTarget());
			// check if local connections exist for consult call
			checkConsultCall(survivedCall, info.getConsultGlobalCallId(),
									info.getTransferee(), info.getTransferTarget());
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("Dialog subscription from " + line + " process "
							+ info + ", " + survivedCall + ", set lastRedirectedNumber to transferror("
							+ info.getTransferor() + ')');
			// The transferor is recorded as last redirected DN before connections are copied.
			// Events built afterwards read it from the call.
			survivedCall.setLastRedirectedDN(info.getTransferor());
			copyAllConnections(info.getConsultGlobalCallId(), survivedCall, info.getTransferor(), false);
			setRemoteMediaTerminal(survivedCall,
					new String[] { info.getTransferor(), info.getTransferee(), info.getTransferTarget()} );
		}
		CallTransferredEvent event;
		event = new CallTransferredEvent(survivedCall, // old call
									survivedCall, // new call
									info.getAllGlobalCallIds(), // gcIds
									info.getTransferor(), // controller
									info.getTransferee(), // transferee
									info.getTransferTarget(), // destination
									info.getConsultGlobalCallId() == null ? null
											: callManager.getCallByGlobalCallId(info.getConsultGlobalCallId()), // consultation call
									info);
		survivedCall.processCallTransferredEvent(event, listeners);
		// The transferor is skipped as the ignored DN, so it never gains a copied connection.
		copyAllConnections(info.getConsultGlobalCallId(), survivedCall, info.getTransferor(), true);
	}

	/**
	 * Check survived call after escalation or transfer.
	 * 
	 * (case 1) A calls B, then holds and dials C, then conferences all.
	 * 
	 * @param call the survived call
	 * @param transferee transferee DN (escalation originator)
	 * @param transferTarget transfer Target (escalation target)
	 */
	private void checkSurvivedCall(CallImpl call, String transferee, String transferTarget)
	{
		if (transferee == null)
			throw new NullPointerException("Illegal null transferee");
		if (transferTarget == null)
			throw new NullPointerException("Illegal null peer");
		ConnectionImpl transfereeConn = call.getConnectionByDN(transferee);
		if (transfereeConn == null)
		{
			// If the transferee is unknown it is created in state 330 and nothing else changes.
			// Media rework happens only for an existing local transferee.
			transfereeConn = call.createConnection(
					provider.getLine(transferee), Connection.State.ACTIVE, null, null, true);
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
							+ " create transferee=" + transferee
							+ ' ' + transfereeConn + " on " + call);
			return;
		}
		if (!transfereeConn.getSignalingController().isLocal())
			return;
		LocalTerminationPointImpl ltp = (LocalTerminationPointImpl)transfereeConn.getSignalingController();
		RemoteMediaTerminal oldRMT = ltp.getRemoteMediaTerminal();
		ConnectionImpl targetConn = call.getConnectionByDN(transferTarget);
		if (targetConn == null) // (case 1)
		{
			RemoteMediaTerminal newRMT = createRemoteMediaTerminal(transferTarget, oldRMT, ltp);
			targetConn = call.createConnection(
					provider.getLine(transferTarget), Connection.State.IDLE, null, newRMT, true);
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
							+ " create transferTarget=" + transferTarget
							+ ' ' + targetConn + " on " + call);
		}
		else
		{
			// A target whose media terminal is of type 2 is left unchanged.
			if (targetConn.getAbstractMediaTerminal().getType() == AbstractMediaTerminal.Type.REMOTE)
			{
				if (Log.isEnabled(Log.DEBUG2))
					Log.debug2("DialogSubscription from " + line
										+ " no changes for ltp/rmt: " + ltp + ";  " + oldRMT);
				return;
			}
			// createRemoteMediaTerminal also rebinds ltp to the new terminal, replacing oldRMT on
			// it.
			RemoteMediaTerminal newRMT = createRemoteMediaTerminal(transferTarget, oldRMT, ltp);
			targetConn.setMediaTerminal(newRMT);
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("Dialog Subscription for " + line
											+ " Set transferTarget " + newRMT + " to " + targetConn);
		}
	}

	/**
	 * Check consultation call after conference or transfer.
	 * 
	 * (case 2) A calls B, then holds and dials C, then conferences all.
	 * 
	 * @param call the survived call
	 * @param consultGlobalCallId consultation global callId
	 * @param peer conference/transfer peer
	 * @param transferTarget destination of escalation
	 * @return true if Consult released
	 */
	private boolean checkConsultCall(CallImpl call, String consultGlobalCallId,
												String peer, String transferTarget)
	{
		CallManager callManager = provider.getCallManager();
		if (consultGlobalCallId == null)
			return false;
		// check if local connections exist for consult call
		CallImpl consultCall = callManager.getCallByGlobalCallId(consultGlobalCallId);
		if (consultCall == null)
			return false;
		ConnectionImpl consultTargetConn = consultCall.getConnectionByDN(transferTarget);
		if (consultTargetConn == null)
			return false;
		// only a local consult connection is moved to the survived call
		if (!consultTargetConn.getSignalingController().isLocal())
			return false;
		// recreate connection on survivedCall
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2("DialogSubscription from " + line
							+ " process local transferTarget " + consultTargetConn
							+ " on " + consultCall);
		LocalTerminationPointImpl ltp = (LocalTerminationPointImpl)consultTargetConn.getSignalingController();
		RemoteMediaTerminal oldRMT = ltp.getRemoteMediaTerminal();
		ConnectionImpl targetConn = call.getConnectionByDN(transferTarget);
		if (targetConn == null)
		{
			// The survived call's target connection reuses the consult call's termination point.
			// Its media terminal is a LocalMediaTerminal built from the consult one.
			AbstractMediaTerminal lmt = new LocalMediaTerminal(
					consultTargetConn.getAbstractMediaTerminal());
			targetConn = call.createConnection(consultTargetConn.getLine(),
					Connection.State.IDLE, ltp, lmt, true);
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
						+ " (checkConsultCall) create transferTarget "
						+ targetConn + " on " + call);
		}
		else
		{
			// If the target is already local on the survived call, nothing moves. The consult
			// connection keeps its termination point and false is returned.
			if (targetConn.getSignalingController().isLocal())
			{
				if (Log.isEnabled(Log.DEBUG2))
					Log.debug2("DialogSubscription from " + line
						+ " (checkConsultCall) no changes for ltp/rmt: "
						+ ltp + ";  " + oldRMT);
				return false;
			}
			AbstractMediaTerminal lmt = new LocalMediaTerminal(
					consultTargetConn.getAbstractMediaTerminal());
			targetConn.setController(ltp);
			targetConn.setMediaTerminal(lmt);
		}
		// The consult connection gets dummy controller and media objects. From here on the
		// termination point belongs only to the survived call's connection.
		consultTargetConn.setController(new DummySignalingController(provider,
				consultTargetConn.getLine().getDN()));
		consultTargetConn.setMediaTerminal(new DummyMediaTerminal(provider));
		// After the move, the termination point's remote side is rebuilt to point at the peer. The
		// peer connection is created in 334 if it is missing.
		RemoteMediaTerminal newRMT = createRemoteMediaTerminal(peer, oldRMT, ltp);
		ConnectionImpl peerConn = call.getConnectionByDN(peer);
		if (peerConn == null)
		{
			call.createConnection(provider.getLine(peer), Connection.State.IDLE, null, newRMT, true);
		}
		else
		{
			peerConn.setMediaTerminal(newRMT);
		}
		return true;
	}
    
	/**
	 * Get or create the specific Connection form a given CallConnectionInfo.
	 * 
	 * @param info the CallConnectionInfo
	 * @param addToCall do we need to create Call && Connection if it does not exist??
	 * @return the Connection specified by the CallConnectionInfo or null if the call
	 * does not exist and addToCall is false.
	 */
	private ConnectionImpl getConnection(CallConnectionInfo info, boolean addToCall)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl call;
		synchronized (callManager)
		{
			call = callManager.getCallByGlobalCallId(info.getGlobalCallId());
			if (call == null)
			{
				// Disconnected and failed infos pass false. An event for a call that is not known
				// is dropped rather than creating the call.
				if (!addToCall)
				{
					if (Log.isEnabled(Log.DEBUG2))
					Log.debug2("DialogSubscription from " + line
							+ " call not found to process " + info);
					return null;
				}
				call = new CallImpl(provider, info.getGlobalCallId(), info.getType());
				if (Log.isEnabled(Log.DEBUG2))
					Log.debug2("DialogSubscription from " + line + " creates " + call);
				// Here updateCallAndConnection runs while callManager is still locked, so the call
				// lock nests inside it. On line 811 it runs after the lock is released.
				return updateCallAndConnection(call, info, addToCall);
			}
		}
		return updateCallAndConnection(call, info, addToCall);
	}
	
	/**
	 * Helper method for getConnection().
	 * 
	 * @param call the associated call instance
	 * @param info the CallConnectionInfo
	 * @param addToCall do we need to add the created Connection to the Call??
	 * @return the Connection of the source DN, existing or created
	 */
	private ConnectionImpl updateCallAndConnection(CallImpl call,
			CallConnectionInfo info, boolean addToCall)
	{
		synchronized (call)
		{
			// Update the call data from the info.
			call.setMonitored();
			// The parent gcId is set only once, from the first info carrying one.
			if ((call.getParentGlobalCallId() == null)
					&& (info.getParentGlobalCallId() != null))
				call.setParentGlobalCallId(info.getParentGlobalCallId());
			int type = info.getType();
			// Type 1002 is replaced by the first different type seen. Any other type is never
			// overwritten.
			if (call.getType() == Call.Type.UNKNOWN)
				if (type != Call.Type.UNKNOWN)
					call.setType(type);
			Line callingLine = call.getCallingLine();
			if (info.getCallingAddress() != null)
			{
				if ((callingLine == null)
						|| !callingLine.getDN().equals(info.getCallingAddress()))
				{
					callingLine = provider.getLine(info.getCallingAddress());
					call.setCallingLine(callingLine);
				}
				// The original calling and called DNs keep the first address seen. The calling and
				// called lines follow the latest address.
				if (call.getOriginalCallingDN() == null)
					call.setOriginalCallingDN(info.getCallingAddress());
			}
			Line calledLine = call.getCalledLine();
			if (info.getCalledAddress() != null)
			{
				if ((calledLine == null)
						|| !calledLine.getDN().equals(info.getCalledAddress()))
				{
					calledLine = provider.getLine(info.getCalledAddress());
					call.setCalledLine(calledLine);
				}
				if (call.getOriginalCalledDN() == null)
					call.setOriginalCalledDN(info.getCalledAddress());
			}
			ConnectionImpl conn = call.getConnectionByDN(info.getSourceAddress());
			if (conn != null)
				return conn;
			Line sourceLine = null;
			// The calling or called line already resolved is reused when it matches the source DN.
			// Otherwise the provider is asked.
			if ((callingLine != null) && callingLine.getDN().equals(info.getSourceAddress()))
				sourceLine = callingLine;
			else if ((calledLine != null) && calledLine.getDN().equals(info.getSourceAddress()))
				sourceLine = calledLine;
			else
			{
				sourceLine = provider.getLine(info.getSourceAddress());
			}
			// A new source connection always starts in state 334.
			return call.createConnection(sourceLine,
					Connection.State.IDLE, null, null, addToCall);
		}
	}

	/**
	 * Process a CallConferenced or CallTransferred events which represent a Call merging.
	 * 
	 * @param info CallMergingInfo CallConferencedInfo or CallTransferredInfo
	 * @return CallListener[] the collected listeners of all merged calls
	 */
	private CallListener[] processCallMerging(CallMergingInfo info)
	{
		return processCallMerging(provider, line,
				info.getSurvivedGlobalCallId(), info.getAllGlobalCallIds());
	}

	/**
	 * Process a CallConferenced or CallTransferred events which represent a Call merging.
	 * 
	 * @param provider Provider instance
	 * @param line Line instance
	 * @param survivedGlobalCallId ID of survived Call
	 * @param allGcIds all gcIds of consult calls
	 * @return CallListener[] the collected listeners of all merged calls
	 */
	static CallListener[] processCallMerging(ProviderImpl provider, AbstractLine line,
			String survivedGlobalCallId, String[] allGcIds)
	{
		if (provider == null)
			throw new NullPointerException("illegal null provider");
		if (line == null)
			throw new NullPointerException("illegal null line");
		if (survivedGlobalCallId == null)
			throw new NullPointerException("illegal null survivedGlobalCallId");
		if (allGcIds == null)
			throw new NullPointerException("illegal null allGcIds");
		CallManager callManager = provider.getCallManager();
		// 1. Intercept possible Listeners - for all gcIds
		CallListenersArray cla = new CallListenersArray();
		CallImpl call = callManager.getCallByGlobalCallId(survivedGlobalCallId);
		if (call == null)
		{
			// A missing survived call is created with type 1000 and the line's listeners, and
			// registered so that callers find it.
			call = new CallImpl(provider, survivedGlobalCallId, Call.Type.DIRECT);
			call.addCallListeners(line.getCallListeners());
			callManager.put(call);
		}
		CallListener[] listeners = call.getCallListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
				cla.addCallListener(listeners[i]);
		}
		for (int i = 0; i < allGcIds.length; i++)
		{
			// The survived gcId may appear in allGcIds. It is skipped because its listeners were
			// added above, as is a blank gcId that validate() made null.
			if (survivedGlobalCallId.equals(allGcIds[i]) || allGcIds[i] == null)
				continue;
			CallImpl consultCall = callManager.getCallByGlobalCallId(allGcIds[i]);
			if (consultCall != null)
			{
				listeners = consultCall.getCallListeners();
				if (listeners != null)
				{
					for (int j = 0; j < listeners.length; j++)
						cla.addCallListener(listeners[j]);
				}
			}
		}
		return cla.getCallListeners();
	}
	
	/**
	 * Set RemoteMediaTerminal to survived call connections.
	 * 
	 * @param call the survived call
	 * @param participants connections participants
	 */
	private void setRemoteMediaTerminal(CallImpl call, String[] participants)
	{
		if (call == null)
			throw new NullPointerException("illegal null call");
		if (participants == null)
			throw new NullPointerException("illegal null participants");
		ConnectionImpl[] conns = call.getConnectionsImpl();
		if ((conns == null) || (conns.length == 0))
			return;
		LocalTerminationPointImpl ltp = null;
		// Only the first connection with a local controller supplies the remote media terminal.
		for (int i = 0; i < conns.length; i++)
		{
			if (conns[i].getSignalingController().isLocal())
			{
				ltp = (LocalTerminationPointImpl)conns[i].getSignalingController();
				break;
			}
		}
		if (ltp == null)
		{
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug2("DialogSubscription from " + line
						+ ", Call-" + call.getLocalSequentialNumber()
						+ " gcId=" + call.getGlobalCallId() + " does not have LocalTerminationPoint");
			return;
		}
        RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2("DialogSubscription from " + line
					+ ", Call-" + call.getLocalSequentialNumber()
					+ " gcId=" + call.getGlobalCallId() + " set " + rmt + " to all remote connections");
        for (int i = 0; i < conns.length; i++)
        {
            // Connections whose media terminal is of type 1 or 2 get the shared terminal. Others
            // keep their own.
            if (conns[i].getAbstractMediaTerminal().getType() == AbstractMediaTerminal.Type.DUMMY)
                conns[i].setMediaTerminal(rmt);
            if (conns[i].getAbstractMediaTerminal().getType() == AbstractMediaTerminal.Type.REMOTE)
                conns[i].setMediaTerminal(rmt);
        }
		// Participants missing from the call are created in state 330 with the shared remote
		// terminal.
		for (int i = 0; i < participants.length; i++)
		{
			ConnectionImpl conn = call.getConnectionByDN(participants[i]);
			if (conn == null)
			{
				conn = call.createConnection(provider.getLine(participants[i]),
						Connection.State.ACTIVE, null, rmt, true);
				if (Log.isEnabled(Log.DEBUG2))
					Log.debug2("DialogSubscription from " + line
							+ " conferenceCall " + call.getGlobalCallId()
							+ " create " + conn + " for participant " + participants[i]);
			}
		}
	}
    
	/**
	 * Copies all connections to a call from an other call.
	 * 
	 * @param fromGlobalCallId the call to copy connections from
	 * @param toCall the call to copy connections to
	 * @param ignoreDN call-ignoring DN
	 * @param sendEvent fire events for changed connections
	 */
	private void copyAllConnections(String fromGlobalCallId, CallImpl toCall, String ignoreDN, boolean sendEvent)
	{
		CallManager callManager = provider.getCallManager();
		CallImpl fromCall = fromGlobalCallId == null ? null : callManager.getCallByGlobalCallId(fromGlobalCallId);
		if (fromCall == null)
		{
			return;
		}
        
		ConnectionImpl[] conns = fromCall.getConnectionsImpl();
		if (conns == null)
			return;
		for (int i = 0; i < conns.length; i++)
		{
			Connection fromConn = conns[i];
			// The ignored DN is the controller or transferor. It already has its own connection on
			// the survived call.
			if ((ignoreDN != null) && ignoreDN.equals(fromConn.getLine().getDN()))
				continue;
			ConnectionImpl toConn = toCall.getConnectionByDN(fromConn.getLine().getDN());
			if (toConn == null)
			{
				// A connection that is missing on the target call is created in state 334 without
				// controller or media terminal.
				toConn = toCall.createConnection(fromConn.getLine(), Connection.State.IDLE, null, null, true);
			}
			// For example, a source connection in 333 and a target in 334 yields a hold event on
			// the target. Equal states yield nothing.
			if (sendEvent && (toConn.getState() != fromConn.getState()))
			{
				CallConnectionEvent event = getConnectionEvent(toConn, fromConn.getState());
				toConn.dispatchEvent(event);
			}
		}
	}
    
	/**
	 * Returns the connection event which corresponds to a state flag.
	 * This method is used to send out events because of state changes
	 * after conference/transfer complete
	 * 
	 * @param connection connection instance
	 * @param state state flag
	 * @return CallConnectionEvent
	 */
	private CallConnectionEvent getConnectionEvent(ConnectionImpl connection, int state)
	{
		switch (state)
		{
		case Connection.State.ACTIVE:
			return new CallConnectionActiveEvent(connection,
				CallConnectionActiveEvent.Cause.ANSWERED, connection.getCallImpl().getLastRedirectedDN(), "transfer");
		case Connection.State.HOLD:
			return new CallConnectionHoldEvent(connection, "transfer");
		case Connection.State.ORIGINATED:
			return new CallConnectionOriginatedEvent(connection, "transfer");
		case Connection.State.OFFERED:
			return new CallConnectionOfferedEvent(connection, "transfer");
		case Connection.State.RINGING:
			return new CallConnectionRingingEvent(connection, "transfer");
		default:
			// Only states 330, 333, 335, 336 and 337 map to an event. Any other state throws,
			// which aborts the remaining copy loop in copyAllConnections.
			Log.log("Illegal connection State=" + Connection.State.toString(state));
			throw new IllegalArgumentException("Illegal connection State="
					+ Connection.State.toString(state));
		}
	}

	/**
	 * Create RemoteMediaTerminal.
     *
     * Create RemoteMediaTerminal; update it from oldRMT, set ltp to it.
     * Set new Terminal; return created RMT.
     *
     * @param dn the connection DN
     * @param oldRMT old RemoteMediaTerminal
     * @param ltp LocalTerminationPoint
	 * @return the created Remote Media Terminal
	 */
	RemoteMediaTerminal createRemoteMediaTerminal(
			String dn, RemoteMediaTerminal oldRMT, LocalTerminationPointImpl ltp)
	{
		// All three arguments must be non-null, and a null throws before anything is changed.
		if (dn == null)
			throw new NullPointerException("Illegal null dn");
		if (oldRMT == null)
			throw new NullPointerException("Illegal null oldRMT");
		if (ltp == null)
			throw new NullPointerException("Illegal null ltp");
		RemoteMediaTerminal newRMT = new RemoteMediaTerminal(provider, dn);
		// The new terminal copies oldRMT's data. The termination point and terminal are then
		// linked both ways, replacing oldRMT on ltp.
		newRMT.update(oldRMT);
		ltp.setRemoteMediaTerminal(newRMT);
		newRMT.setLocalTerminationPointImpl(ltp);
		return newRMT;
	}
}
