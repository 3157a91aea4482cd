/*
 * Runs the transfer phase of a local termination point. activate checks that the LTP is connected,
 * installs this state, and then either sends REFER or, if configuration disables REFER, ends the
 * call with BYE/Also. Progress comes back as NOTIFY: parseNotify maps the sipfrag status to a
 * result code, and processNotify turns that code into CallTransferCompleteEvent dispatches. A
 * sub-state field and the canceled flag decide how re-INVITE answers are handled, and an answered
 * off-hold re-INVITE hands the LTP back to ConnectedState. Any error along the way goes through
 * transferFailed, which disconnects locally and sends BYE unless one already arrived.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.ReasonCode;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallTransferCompleteEvent;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.util.HeaderUtils;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipByeMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallInfoHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContentDispositionHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipEventHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFragment;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferredByHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsURI;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipOutgoingReferRequest;

import java.util.Map;

/**
 * State of a local termination point while a transfer is in progress.
 * 
 * <p>The transfer is performed by sending REFER to the remote party and
 * tracking the NOTIFY reports about its progress. If transfer with REFER
 * is disabled in the configuration, the call is ended with BYE/Also
 * instead.</p>
 */
class TransferringState extends AbstractState {
	/**
	 * <p>State for the transferring sub FSM</p>
	 */
	public static class State {
		static final int IDLE = 200;
		static final int WAIT_RESPONSE_TO_HOLD = 201;
		static final int WAIT_NOTIFY_TO_REFER = 202;
		static final int WAIT_FOR_CANCEL = 203;
		static final int WAIT_RESPONSE_TO_OFF_HOLD = 204;

		/**
		 * Turns a sub-state code into its name for log lines. An unknown code gives text with the
		 * number instead of throwing, so 205 becomes "unknown TransferringState state: 205".
		 */
		public static final String toString( int state ) {
			String s;
			switch ( state ) {
				case IDLE:
					s = "IDLE";
					break;
				case WAIT_RESPONSE_TO_HOLD:
					s = "WAIT_RESPONSE_TO_HOLD";
					break;
				case WAIT_NOTIFY_TO_REFER:
					s = "WAIT_NOTIFY_TO_REFER";
					break;
				case WAIT_FOR_CANCEL:
					s = "WAIT_FOR_CANCEL";
					break;
				case WAIT_RESPONSE_TO_OFF_HOLD:
					s = "WAIT_RESPONSE_TO_OFF_HOLD";
					break;
				default:
					s = "unknown TransferringState state: " + state;
			}
			return s;
		}
	}

	/**
	 * Result codes passed from parseNotify to the switch in processNotify. Any other value makes
	 * that switch throw, which ends in transferFailed.
	 */
	private static final int IN_PROGRESS = 22;
	private static final int COMPLETED = 33;
	private static final int FAILED = 44;
	private static final String ATTR_AAI    	= "aai";

	/**
	 * Compared with the package of the NOTIFY Event header. A NOTIFY for any other package counts
	 * as in progress and is ignored.
	 */
	private static final DsByteString DS_REFER_EVENT =
		new DsByteString( "refer" );
	/**
	 * parseNotify parses the body only when the NOTIFY has this content type and a non-zero
	 * length. Any other NOTIFY fails the transfer.
	 */
	private static final DsByteString DS_SIPFRAG_CONTENT_TYPE =
		new DsByteString( "message/sipfrag" );

	/**
	 * This Call-Info URI and the parameters below go into REFER only in CME mode. The reason is
	 * always "blind transfer", and cfwd=noReport is added only when permitCallForwarding is true.
	 */
	private static final DsByteString CALL_INFO_URI =
		new DsByteString( "urn:x-cisco-remotecc:delayDisconnect" );

	private static final DsByteString CALL_INFO_PARAM_REASON =
		new DsByteString( "reason" );

	private static final DsByteString CALL_INFO_PARAM_BLIND_TRANSFER =
		new DsByteString( "blind transfer" );

	private static final DsByteString CALL_INFO_PARAM_CALL_FORWARD =
		new DsByteString( "cfwd" );
	
	private static final DsByteString CALL_INFO_PARAM_NO_REPORT = 
						new DsByteString( "noReport" );

	/**
	 * Trimmed and checked to be non-empty in the constructor. The self-transfer check compares
	 * this value with the line DN.
	 */
	private final String targetDN;    // target directory number
	/**
	 * Result of verifyAddress. It becomes the Refer-To value and the BYE/Also destination.
	 */
	private final String address;     // verified SIP address of the target
	private final int type;           // transfer type
	private final boolean permitCallForwarding;     // true to allow
	                      	                        // forwarded calls
	private final String gtdBody;   
	/**
	 * Volatile, like the flags below, so a value written in one callback is seen by the next one,
	 * whatever thread runs it.
	 */
	private volatile int state = State.IDLE;
	/**
	 * Set by cancelTransfer. Afterwards a hold answer leads to off-hold, and failing NOTIFY
	 * statuses are treated as in progress instead of failed.
	 */
	private volatile boolean canceled = false;
	/**
	 * Stays null until a NOTIFY carries a parsable sipfrag. cancelTransfer uses it to stop
	 * subscription refreshes.
	 */
	private volatile DsSipSubscriber subscriber = null;
	/**
	 * Set when a NOTIFY reports completion. It keeps processTerminated from reporting the transfer
	 * as interrupted afterwards.
	 */
	private volatile boolean completed = false;
	/**
	 * Value of the "aai" attribute. HeaderUtils.addAaiParameter adds it to the Refer-To header.
	 */
	private String aaiData = null;

	/**
	 * This constructor always throws, so every instance goes through the checked constructor
	 * below.
	 */
	private TransferringState() {
		super( );
		throw new IllegalStateException( "invalid constructor" );
	}

	TransferringState( final LocalTerminationPointImpl ltp,
		final String dn, final int type,
		final boolean permitCallForwarding, Map<String,String> attributes ) {
		super( ltp, LocalTerminationPointImpl.State.TRANSFERRING );
		if ( dn == null ) {
			throw new NullPointerException( ltp.toString()
				+ " illegal null dn" );
		}
		this.targetDN = dn.trim();
		if ( targetDN.length() == 0 ) {
			throw new IllegalArgumentException( ltp.toString()
				+ " illegal empty dn" );
		}
		this.address = ltp.getProvider().verifyAddress( targetDN );

		if ( targetDN.equals( ltp.getConnectionImpl().getLine().getDN() ) ) {
			throw new IllegalArgumentException( ltp.toString()
				+ " can not transfer to " + targetDN + "(itself)" );
		}
		// Only the three listed types are accepted. COMMIT_ON_RINGING later lets a 180 sipfrag
		// count as completion.
		if ( type != Connection.TransferType.COMMIT_ON_ANSWER
			&& type != Connection.TransferType.COMMIT_ON_RINGING
			&& type != Connection.TransferType.BLIND )
		{
			throw new IllegalArgumentException( "illegal type=" + type );
		}
		this.type = type;
		this.permitCallForwarding = permitCallForwarding;
		// A key that is present but mapped to null also leaves the field null, the same as an
		// absent key.
		if(attributes != null && attributes.containsKey("cisco-gtd"))
			this.gtdBody = attributes.get("cisco-gtd");
		else
			this.gtdBody = null;
		if (attributes != null && attributes.containsKey(TransferringState.ATTR_AAI)){
			this.aaiData = attributes.get(TransferringState.ATTR_AAI);
		} else {
			this.aaiData = null;
		}
	}

	/**
	 * Makes this the current state of the LTP and starts the transfer by
	 * sending REFER. If transfer with REFER is disabled, the call is ended
	 * with BYE/Also instead.
	 * 
	 * @throws  IllegalStateException    If the LTP is not waiting for a transfer
	 */
	void activate() {
		// The CONNECTED check and setState share the ltp lock, so two activations cannot both pass
		// the check. The REFER itself is sent outside the lock.
		synchronized ( ltp ) {
			if ( ltp.getState() != LocalTerminationPointImpl.State.CONNECTED ) {
				throw new IllegalStateException( ltp.toString()
					+ " can not set state " + toString()
				);
			}
			ltp.setState( this );
		}

		Configuration conf = ltp.getConfiguration();
		if ( !conf.getTransferWithRefer() ) {
			failoverToByeAlso();
			return;
		}

		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString()
				+ "trying transfer to " + address + ", type="
				+ Connection.TransferType.toString( type ) 
				+ ", permitCallForwarding="
				+ permitCallForwarding );
		}

		// Set before sending so callbacks triggered by the REFER see the waiting sub-state.
		// sendRefer sets it again for its other caller.
		state = State.WAIT_NOTIFY_TO_REFER;
		sendRefer();
	}

	/**
	 * Marks the leg disconnected with cause TRANSFER before the BYE goes out. The target address
	 * rides in that BYE on the current dialog.
	 */
	private void failoverToByeAlso() {
		String msg = "transfer with BYE/Also to " + address;
		setDisconnected( msg, CallConnectionDisconnectedEvent.Cause.TRANSFER, null, 
			LocalTerminationPointImpl.LOCAL_DISCONNECT, null );
		sendBye( ltp.getDialog(), msg, address );
	}
	
	/**
	 * Disconnects this leg locally and sends BYE unless one was already
	 * received.
	 */
	void disconnect( int cause, int code, Map<String,String> appData ) throws IllegalStateException {
		// Delegates with the fixed message "local disconnect". appData is not passed on, and a
		// code from 1 to 127 turns the BYE reason into a Q.850 cause.
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString()
				+ " disconnect, cause=" + cause + " ,code=" + code );
		}
		disconnect( "local disconnect", cause, null, code );
	}

	/**
	 * Handles a BYE received from the remote party: reports the transfer as
	 * interrupted, unless it completed, and marks this leg as disconnected.
	 */
	void processTerminated( final DsSipInviteDialog dialog ) {
		// Reads the BYE the dialog already received, so that setDisconnected can be given it as
		// the source.
		final DsSipByeMessage bye = dialog.getBye();
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString() 
				+ " processTerminated, state=" + State.toString( state ) );
		}
		if ( Log.isEnabled( Log.DEBUG2 ) ) {
			Log.debug2( ltp.getUniqueId() + ltp.toString()
				+ " processTerminated, state=" + State.toString( state )
				+ Log.LINE_SEPARATOR + bye
			);
		}
		
		ConnectionImpl connection = ltp.getRemoteConnection();
		// The event is always built but dispatched only when no completion NOTIFY came first.
		CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(connection, 
				false, "CallTransfer TBT interrupted by remote.");
		// A transfer already reported complete is not reported again as interrupted.
		if ( !completed ) {
			ltp.dispatchEvent(ctce);
		}
		setDisconnected( "Transferring-Received-BYE",
			CallConnectionDisconnectedEvent.Cause.NORMAL, bye,
			LocalTerminationPointImpl.REMOTE_DISCONNECT, null );
	}

	/**
	 * Cancels a transfer in progress and, when the REFER is still outstanding, asks to take the
	 * call back off hold.
	 */
	void cancelTransfer() throws IllegalStateException {
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString()
				+ " cancel transfer to " + targetDN + ", state="
				+ State.toString( state ) );
		}

		// Both flags are set before anything else, so a NOTIFY or re-INVITE answer arriving
		// afterwards already sees the cancel.
		canceled = true;
		ltp.getConnectionImpl().setLocalTransfer( false );

		DsSipSubscriber subscriber = this.subscriber;
		if ( subscriber != null ) {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() + ltp.toString()
					+ " cancel transfer to " + targetDN
					+ " tries to execute subscriber.terminate()"
				);
			}
			// Reached only after a NOTIFY has been parsed; before that there is no subscriber
			// whose refresh could be stopped.
			subscriber.cancelRefresh();
		} else {
			if ( Log.isEnabled( Log.DEBUG1 ) ) {
				Log.debug1( ltp.getUniqueId() + ltp.toString()
					+ " cancel transfer to " + targetDN
					+ " can NOT cancel refresh, subscriber is null" );
			}
		}

		// The off-hold re-INVITE is sent only while waiting for a NOTIFY or a cancel. In
		// WAIT_RESPONSE_TO_HOLD, processReinvitationAccepted sends it once the hold answer
		// arrives. In other states nothing more happens.
		if ( state == State.WAIT_NOTIFY_TO_REFER
			|| state == State.WAIT_FOR_CANCEL )
		{
			state = State.WAIT_RESPONSE_TO_OFF_HOLD;
			reinvite( false, true );
		}
	}

	/**
	 * Updates the remote media terminal from the final response and sends the ACK before acting on
	 * the sub-state. Any exception there fails the transfer. The explicit return keeps a
	 * successful pass from reaching transferFailed.
	 */
	void processReinvitationAccepted( DsSipReinvitation reinvite ) {
		DsSipResponse response = reinvite.getFinalResponse();
		String msg = "Re-Invitation accepted, ";
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString() + msg
				+ "CSeq=" + reinvite.getFinalResponse().getCSeqNumber()
				+ ",state=" + State.toString( state )
			);
		}
		try {
			RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
			rmt.update( response );
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug(ltp.getUniqueId() + ltp.toString() 
					+ "Sending ACK for re-INVITE accept, RemoteTerminal:" 
					+ rmt.toString()
				);
			}
			reinvite.sendAck( null );

			switch ( state ) {
				case State.WAIT_RESPONSE_TO_HOLD:
					// A cancel that arrived while the hold was outstanding turns the flow into
					// off-hold: postponed events are dispatched first, then the re-INVITE is sent.
					// Without a cancel, the REFER is sent before the postponed events are
					// dispatched.
					if ( canceled ) {
						state = State.WAIT_RESPONSE_TO_OFF_HOLD;
						if ( Log.isEnabled( Log.DEBUG1 ) ) {
							Log.debug1( ltp.getUniqueId() + ltp.toString()
								+ msg + "transfer canceled" 
							);
						}
						dispatchPostponedEvents();
						reinvite( false, true );
					} else {
						sendRefer();
						dispatchPostponedEvents();
					}
					break;
				case State.WAIT_RESPONSE_TO_OFF_HOLD:
					// The answered off-hold re-INVITE ends the transfer, and activating
					// ConnectedState replaces this state on the LTP.
					ConnectedState s = new ConnectedState( ltp );
					s.activate();
					dispatchPostponedEvents();
					break;
				default:
					if ( Log.isEnabled( Log.DEBUG1 ) ) {
						Log.debug1( ltp.getUniqueId() + ltp.toString()
							+ msg + "ignore final response in state="
							+ State.toString( state )
						);
					}
			}
			return;
		} catch ( RuntimeException re ) {
			Log.log( "LTP_STACK_ERROR", ltp, re );
			transferFailed( msg + "error", re );
		} catch ( Exception e ) {
			Log.log( "LTP_STACK_ERROR", ltp, e );
			transferFailed( msg + "error", e );
		}
	}

	void processReinvitationRejected( DsSipReinvitation reinvite ) {
		String errorMsg = " Re-Invite rejected: ";
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString() 
				+ errorMsg
				+ reinvite.getFinalResponse().getStatusCode() 
				+ ",CSeq:" 
				+ reinvite.getFinalResponse().getCSeqNumber()
			);
		}
		// Every rejected re-INVITE fails the transfer. The rejecting response is passed as the
		// source of the disconnect.
		transferFailed( errorMsg, reinvite.getFinalResponse() );
	}

	/**
	 * Sends REFER to the transfer target and starts an outgoing refer
	 * request whose callbacks report the progress of the transfer.
	 */
	private void sendRefer() {
		// Any exception while building or starting the REFER leads to a single transferFailed call
		// after the catch blocks.
		Exception ex = null;
		try {
			DsSipReferMessage refer = (DsSipReferMessage) ltp.getDialog().
								createSubsequentRequest( DsSipConstants.BS_REFER );
			Configuration conf = ltp.getConfiguration();
			// The host is the proxy host when one is configured, otherwise the local host.
			final String host = conf.getProxyHost() != null ? 
				conf.getProxyHost() : conf.getLocalHost();
			
			final String referredBy;
			// A DN of "*" leaves out the user part. For example, DN 1001 with proxy host proxy1
			// gives "<sip:1001@proxy1>", while "*" gives "<sip:proxy1>".
			if ( "*".equals( ltp.getDN() ) ) {
				referredBy="<sip:"+host+'>';
			} else {
				referredBy="<sip:"+ltp.getDN()
									+'@'+host+'>';
			}


			refer.addHeader( new DsSipReferredByHeader( 
				new DsByteString( referredBy ) ) 
			);
			DsSipReferToHeader refereTo = new DsSipReferToHeader(  
				new DsByteString( address ));

			// The header returned by addAaiParameter is the one added, so the reassignment is
			// needed.
			refereTo = HeaderUtils.addAaiParameter(refereTo, aaiData);
			
			refer.addHeader(refereTo);
					
			
			if ( conf.getMode() == Configuration.Mode.CME ) {
				DsURI uri = DsURI.constructFrom( CALL_INFO_URI );

				DsSipCallInfoHeader callInfoHeader = 
					new DsSipCallInfoHeader( uri );

				callInfoHeader.setParameter( CALL_INFO_PARAM_REASON,
					CALL_INFO_PARAM_BLIND_TRANSFER );

				if ( permitCallForwarding ) {
					callInfoHeader.setParameter( 
						CALL_INFO_PARAM_CALL_FORWARD, CALL_INFO_PARAM_NO_REPORT );
				}
				
				refer.addHeader( callInfoHeader );
			}
			
			// Common headers and the Via check come after the REFER-specific headers and before
			// the body is set.
			addCommonHeaders( refer );
			testViaHeader( refer );
			
			setGtdBody(refer);

			if ( Log.isEnabled( Log.DEBUG2 ) ) {
				Log.debug2( ltp.getUniqueId() + ltp.toString()
					+ " try transfer to " + address + Log.LINE_SEPARATOR
					+ refer );
			}

			// The outgoing refer request ties the dialog state and the REFER to one callback
			// object for REFER responses and one for NOTIFY subscriptions, both built from ltp.
			DsSipOutgoingReferRequest referRequest = 
							DsSipOutgoingReferRequest.newInstance(
						   ltp.getDialog().getDialogState(), 
						   refer,
						   new OutgoingReferCallback( ltp ),
						   new SubscriberCallback( ltp ) );
			// The sub-state and the local-transfer flag are set before start, so even an early
			// callback sees the transfer as under way.
			state = State.WAIT_NOTIFY_TO_REFER;
			ltp.getConnectionImpl().setLocalTransfer( true );
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending REFER" +
						", trying transfer to " + address );
			}
			referRequest.start();
			return;
		} catch ( RuntimeException re ) {
			Log.log( "LTP_STACK_ERROR", ltp, re );
			ex = re;
		} catch ( Exception e ) {
			Log.log( "LTP_STACK_ERROR", ltp, e );
			ex = e;
		}
		transferFailed( "send refer error", ex );
	}

	/**
	 * Only logs. A REFER accepted by the remote party changes nothing here, because the outcome is
	 * taken from NOTIFY.
	 */
	void processReferAccepted( DsSipOutgoingReferRequest orr ) {
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug(ltp.getUniqueId() + ltp.toString() 
				+ "processReferAccepted: type=" + Connection.TransferType
				.toString( type ) + ", code="
				+ orr.getFinalResponse().getStatusCode()
			);
		}
	}

	/**
	 * Only logs provisional responses to the REFER.
	 */
	void processReferProceeding( DsSipOutgoingReferRequest orr ) {
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString()
				+ " processReferProceeding: code="
				+ orr.getProvisionalResponse().getStatusCode() 
			);
		}
	}

	/**
	 * A rejected REFER is reported as a failed transfer event, but the call and the sub-state stay
	 * unchanged.
	 */
	void processReferRejected( DsSipOutgoingReferRequest orr ) {
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString() 
				+ " processReferRejected: "
				+ orr.getFinalResponse() );
		}
				
		ConnectionImpl connection=ltp.getRemoteConnection();
		CallTransferCompleteEvent ctce= new CallTransferCompleteEvent(
				connection, false,"CallTransfer TBT interrupted by remote.");
		ltp.dispatchEvent( ctce);
		
	}

	/**
	 * Maps the parsed NOTIFY to events and always returns 200, even when processing fails, so the
	 * NOTIFY itself is always answered 200.
	 */
	int processNotify( DsSipNotifyMessage notifyRequest,
		DsSipSubscriber subscriber )
	{
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug(ltp.getUniqueId() + ltp.toString() + " state=" 
				+ State.toString( state ) + " process NOTIFY" );
		}

		Exception ex;
		try {
			int result = parseNotify( notifyRequest, subscriber );
			switch ( result ) {
			case IN_PROGRESS:
				if ( Log.isEnabled( Log.DEBUG1 ) ) {
					Log.debug1( ltp.getUniqueId() + ltp.toString()
						+ " ignore NOTIFY, CSeq="
						+ notifyRequest.getCSeqNumber()
					);
				}
				return 200;
			
			case COMPLETED:
				// Set before dispatching, so a BYE handled after this point does not also report
				// the transfer as interrupted.
				completed = true;
				ConnectionImpl connection = ltp.getRemoteConnection();
				CallTransferCompleteEvent ctce_succ = new CallTransferCompleteEvent(
						connection, true, "CallTransfer  Complete.");
				ltp.dispatchEvent( ctce_succ );				
				return 200;
			
			case FAILED:
				// A failed transfer clears the local-transfer flag and reports a failed event, but
				// does not disconnect the call.
				ltp.getConnectionImpl().setLocalTransfer( false );

				ConnectionImpl connection2 = ltp.getRemoteConnection();
				CallTransferCompleteEvent ctce = new CallTransferCompleteEvent(
						connection2, false, "CallTransfer  Complete.");
				ltp.dispatchEvent( ctce);							
				return 200;
			
			default:
				// Thrown when the result is not one of the three codes. The catch below turns it
				// into transferFailed.
				throw new IllegalArgumentException( ltp.toString() 
					+ " invalid processNotifyImpl result=" + result );
			}
		} catch ( RuntimeException re ) {
			Log.log( "LTP_STACK_ERROR", ltp, re );
			ex = re;
		} catch ( Exception e ) {
			Log.log( "LTP_STACK_ERROR", ltp, e );
			ex = e;
		}
		transferFailed( "process NOTIFY", ex );
		return 200;
	}

	/**
	 * Checks run in order: Event header, event package, content type and length, body, then the
	 * sipfrag status. With COMMIT_ON_RINGING, a sipfrag of 180 gives COMPLETED; with
	 * COMMIT_ON_ANSWER it gives IN_PROGRESS because 180 is below 200. A 486 gives FAILED unless
	 * canceled, and so does a 2xx other than exactly 200.
	 */
	private int parseNotify( DsSipNotifyMessage notifyRequest,
		DsSipSubscriber subscriber )
		throws DsSipParserException, DsSipParserListenerException
	{
		// getHeaderValidate parses the header as it reads it. A null result means the NOTIFY has
		// no such header, and parse errors propagate to processNotify.
		DsSipEventHeader eventHeader = (DsSipEventHeader) notifyRequest
			.getHeaderValidate( 18 );
		if ( eventHeader == null ) {
			if ( Log.isEnabled( Log.DEBUG1 ) ) {
				Log.debug1( ltp.getUniqueId() + ltp.toString()
					+ " NOTIFY does not have event header"
				);
			}
			return IN_PROGRESS;
		}

		if ( !DS_REFER_EVENT.equals( eventHeader.getPackage() ) ) {
			if ( Log.isEnabled( Log.DEBUG2 ) ) {
				Log.debug2( ltp.getUniqueId() + ltp.toString()
					+ " Ignore Event package " + eventHeader.getPackage()
					+ " in NOTIFY" );
			}
			return IN_PROGRESS;
		}

		int contentLength = notifyRequest.getContentLength();
		if ( contentLength == 0
			|| !DS_SIPFRAG_CONTENT_TYPE.equals( notifyRequest
				.getContentType() ) )
		{
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() + ltp.toString()
					+ " NOTIFY has wrong contentType="
					+ notifyRequest.getContentType()
					+ ", or contentLength="
					+ contentLength
				);
			}
			return FAILED;
		}

		DsByteString dsBody = notifyRequest.getBody();
		if ( dsBody == null ) {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() + ltp.toString()
					+ " BAD NOTIFY body = null, contentLength="
					+ contentLength );
			}
			return FAILED;
		}

		DsSipFragment sipFrag = getSipFragment( dsBody );
		if ( sipFrag == null ) {
			return FAILED;
		}
		// The subscriber is saved only after the sipfrag parsed, so a NOTIFY without a usable body
		// never makes cancelTransfer able to stop refreshes.
		this.subscriber = subscriber;

		int statusCode = sipFrag.getStatusCode();
		if ( Log.isEnabled( Log.DEBUG ) ) {
			Log.debug( ltp.getUniqueId() + ltp.toString() 
				+ " NOTIFY body with status code = " + dsBody + 
				"recieved" );
		}
		if ( statusCode == 200 ) {
			return COMPLETED;
		} else if ( statusCode == 180
			&& type == Connection.TransferType.COMMIT_ON_RINGING )
		{
			return COMPLETED;
		} else if ( statusCode < 200 ) {
			return IN_PROGRESS;
		} else {
			return canceled ? IN_PROGRESS : FAILED;
		}
	}

	/**
	 * Rejects a null body with NullPointerException. Parse errors from createFragment propagate to
	 * processNotify, which fails the transfer.
	 */
	private DsSipFragment getSipFragment( DsByteString dsBody )
		throws DsSipParserException, DsSipParserListenerException
	{
		if ( dsBody == null ) {
			throw new NullPointerException( "Illegal null dsBody" );
		}
		if ( Log.isEnabled( Log.DEBUG2 ) ) {
			Log.debug2( ltp.getUniqueId() + ltp.toString() 
				+ " NOTIFY: body=" + dsBody + ", offset=" + dsBody.offset()
				+ ", len=" + dsBody.length() );
		}
		DsSipFragment sipFrag = DsSipFragment.createFragment( dsBody );
		if ( Log.isEnabled( Log.DEBUG2 ) ) {
			Log.debug2( ltp.getUniqueId() + ltp.toString()
				+ " NOTIFY: body=" + dsBody + ", sipFrag=" + sipFrag.toString()
			);
			Log.debug2( ltp.getUniqueId() + ltp.toString()
				+ " NOTIFY sipfrag: "
				+ sipFrag.getStatusCode() + ' ' + sipFrag.getReasonPhrase()
			);
		}
		return sipFrag;
	}

	/**
	 * The common failure path: cause UNKNOWN and code CC_NORMAL_END, with the exception or
	 * response kept as the disconnect source.
	 */
	private void transferFailed( String msg, final Object source ) {
		disconnect( msg, CallConnectionDisconnectedEvent.Cause.UNKNOWN, source,
			ReasonCode.CC_NORMAL_END );
	}

	/**
	 * Marks the leg disconnected first and sends BYE only when the dialog holds no received BYE. A
	 * code from 1 to 127 replaces the reason text, so code 16 gives "Q.850;cause=16"; any other
	 * code keeps the message as given.
	 */
	private void disconnect( String message, int cause,
		final Object source, int code )
	{
		setDisconnected( message, cause, source,
			LocalTerminationPointImpl.LOCAL_DISCONNECT, null );
		DsSipByeMessage bye = ltp.getDialog().getBye();
		if ( bye == null ) {
			if (code > 0 && code < 128) {
				message = "Q.850;cause=" + code;
			}

			sendBye( ltp.getDialog(), message, null ); // no destination for BYE client transaction
		} else {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() + ltp.toString() 
					+ " disconnect, already received BYE" );
			}
			if ( Log.isEnabled( Log.DEBUG2 ) ) {
				Log.debug2( ltp.getUniqueId() + ltp.toString() 
					+ " disconnect, already receive "
					+ Log.LINE_SEPARATOR + bye );
			}
		}		
	}

	/**
	 * Answers every INFO with 200 without changing the transfer. A failure to send is only logged.
	 */
	void processInfo(final DsSipServerTransaction transaction)
	{		
		try {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() 
					+ "ConnectedState:processInfo:Sending resp 200 for INFO" );
			}
			transaction.sendResponse(200);
		} catch ( RuntimeException re ) {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() 
					+ "ConnectedState: processInfo:RuntimeException" );
			}
			Log.log( "STACK_ERROR", re );
		} catch ( Exception e ) {
			if ( Log.isEnabled( Log.DEBUG ) ) {
				Log.debug( ltp.getUniqueId() 
					+ "ConnectedState: processInfo:Exception" );
			}
			Log.log( "STACK_ERROR", e );
		}
	}	
	
	/**
	 * Does nothing for a null or empty gtdBody. Otherwise it sets the body with the inherited GTD
	 * content type and adds a Content-Disposition header built from the inherited disposition type
	 * and handling.
	 */
	private void setGtdBody(DsSipReferMessage refer) throws DsSipParserException, DsSipParserListenerException {
		if (gtdBody != null && !gtdBody.isEmpty()) {
			
			DsByteString gtdMsg = new DsByteString(gtdBody);
			refer.setBody(gtdMsg, outgoingGTDContentType);
			DsSipContentDispositionHeader cdHeader = new DsSipContentDispositionHeader(gtdContentDispositionType);
			cdHeader.setHandling(gtdContentDispositionHandling);
			refer.addHeader(cdHeader);

		}
	}
}
