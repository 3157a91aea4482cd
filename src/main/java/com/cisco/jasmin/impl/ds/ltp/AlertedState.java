/*
 * State of an inbound call's local termination point between the arrival of the INVITE and the ACK
 * that completes the answer. activate moves the point out of IDLE into this state, sends 180
 * Ringing when no dialog exists and ringing is not suppressed, then dispatches a ringing event.
 * answer sends 200 OK with an SDP body. processAck checks the media and the INVITE contact, then
 * either dispatches an active event and activates ConnectedState, or disconnects locally and sends
 * BYE. Failures while sending responses become local disconnects with IMPLEMENTATION_ERROR; answer
 * additionally rejects the call and throws when there is no valid media.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallConnectionActiveEvent;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionRingingEvent;
import com.cisco.jasmin.impl.ds.ConnectionImpl;
import com.cisco.jasmin.impl.ds.ProviderImpl;
import com.cisco.jasmin.impl.ds.RemoteMediaTerminal;
import com.cisco.jasmin.impl.ds.SipUtil;
import com.cisco.jasmin.impl.ds.ValidationUtil;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAckMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.util.Map;

class AlertedState extends AbstractState
{
  /**
   * Captured in activate and used later for the ringing event and the LTP_NO_MEDIA_FOR_DIALOG log
   * entry.
   */
  private DsSipInviteMessage invite = null;
  
  private AlertedState()
  {
    // Throws so that every instance is bound to a termination point through the other constructor.
    throw new IllegalStateException("invalid constructor");
  }
  
  AlertedState(LocalTerminationPointImpl ltp)
  {
    super(ltp, LocalTerminationPointImpl.State.ALERTED);
  }
  
  @Override
  void activate() throws IllegalStateException
  {
    // The IDLE check, setState and the ringing response all run under the termination point's
    // lock, so two concurrent activations cannot both pass the check; the event is dispatched
    // after the lock is released.
    synchronized(ltp)
    {
      if(ltp.getState() != LocalTerminationPointImpl.State.IDLE)
        throw new IllegalStateException("illegal state: " + ltp.toString());
      
      if(!ltp.inbound)
        throw new IllegalStateException("Outbound call: " + ltp.toString());
      
      ltp.setState(this);
      
      invite = ltp.getInvitation().getInvite();
      
      // The DTMF payload type is copied from the remote media terminal only when the configured
      // DTMF AVT payload type is not -1.
      if(ltp.getConfiguration().getDtmfAvtPayloadType() != -1)
        ltp.setDTMFPayloadType(ltp.getRemoteMediaTerminal().getDTMFPayloadType());
      
      if(Log.isEnabled(Log.DEBUG1))
        Log.debug1(ltp.getUniqueId() + ltp.toString() + " process Invite, callId=" + ltp.getCallId());
      
      if (ltp.doNotSendRinging())
      {
        if(Log.isEnabled(Log.DEBUG1))
          Log.debug1(ltp.getUniqueId() + ltp.toString() + " process Invite, callId=" + ltp.getCallId() + " REPLACING, doNotSendRinging=true");
      }
      
      DsSipInviteDialog dialog = ltp.getDialog();
      
      // sendRinging creates the dialog; if it fails, it has already run setDisconnected and
      // activate returns without dispatching the ringing event.
      if(dialog == null && !ltp.doNotSendRinging())
      {
        // send 180 Ringing
        boolean success = sendRinging();
        
        if(!success) return;
      }
    }
    
    ConnectionImpl loCon = getConnection();
    
    CallConnectionRingingEvent ccre = new CallConnectionRingingEvent(loCon, invite);
    
    ltp.dispatchEvent(ccre);
  }
  
  private boolean sendRinging()
  {
    // send 180 Ringing
    try
    {
      final DsSipInvitation invitation = ltp.getInvitation();
      
      DsSipInviteDialog dialog;
      
      // sendOK locks the same invitation, so building and sending the 180 and the 200 on one
      // invitation cannot interleave.
      synchronized (invitation)
      {
        DsSipResponse ringingResponse = invitation.createResponse(180, null, ltp.getContactHeader());
        
        addCommonHeaders(ringingResponse);
        
        if(Log.isEnabled(Log.DEBUG))
          Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending 180 Ringing");
        
        if(Log.isEnabled(Log.DEBUG2))
          Log.debug2(ltp.getUniqueId() + ltp.toString()
              + " sending ringing response:" + Log.LINE_SEPARATOR
              + ringingResponse.toString());
        
        // proceed returns the new dialog, which is stored on the termination point and carries the
        // termination point as its application data.
        dialog = invitation.proceed(ringingResponse);
      }
      
      ltp.setDialog(dialog);
      dialog.setApplicationData(ltp);
      
      return true;
    }
    catch(Exception e)
    {
      // Any exception here, including one from storing the dialog, logs the error, disconnects
      // locally with IMPLEMENTATION_ERROR and makes activate return early.
      Log.log("LTP_STACK_ERROR", new Object[] {ltp, e});
      setDisconnected("sendRinging error",
          CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR,
          e, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
      
      return false;
    }
  }
  
  @Override
  void answer() throws IllegalStateException
  {
    // Without valid media, the connection is marked disconnected first, then rejected with UNKNOWN
    // and code 21, and the caller gets an IllegalStateException.
    if(!hasMedia("answer()"))
    {
      setDisconnected("answer() - invalid media param",
          CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR,
          "answer() - invalid media param",
          LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
      
      sendReject(Connection.RejectReasonCode.UNKNOWN, 21);
      
      throw new IllegalStateException("Invalid media param");
    }
    
    Configuration conf = ltp.getConfiguration();
    
    // When the configuration enables it, the media filter is created before the SDP answer is
    // built.
    if(conf.getMediaFilter())
      ltp.createMediaFilter();
    
    SDPBodyImpl sdpBody = getSDPBody(false, SDPBodyImpl.MessageType.RESPONSE);

    if(!sendOK(sdpBody)) return;
    
    // Runs only after sendOK succeeded, because it reads the dialog that sendOK may have just
    // created.
    if(conf.getMode() == Configuration.Mode.CME)
    {
      // Create SUBSCRIBE dialog for DTMF telephony events
      ltp.dtmfSubscribeDialog = DsSipSubscribeDialog.createSubscribeDialog(
          ltp.getDialog().getDialogState(),
          ltp.getProvider().getTelephonyEventPackage(),
          ltp.getProvider().getTelephonyEventHeader(),
          0L,
          new SubscriberCallback(ltp));
    }
  }
  
  private boolean sendOK(SDPBodyImpl sdpBody)
  {
    DsSipInviteDialog dialog = ltp.getDialog();
    
    Exception ex = null;
    
    if(Log.isEnabled(Log.DEBUG))
      Log.debug(ltp.getUniqueId() + ltp.toString() + "Sending 200 OK response.");
    
    try
    {
      // If the 180 already created a dialog, the 200 is sent on it; otherwise accepting the
      // invitation creates the dialog, which is then stored as in sendRinging.
      if(dialog != null)
      {
        // send 200 OK response
        DsSipResponse response = dialog.createResponse(200, ltp.getContactHeader());
        
        addHedersToOkResponse(response, sdpBody);
        
        if(Log.isEnabled(Log.DEBUG2))
          Log.debug2(ltp.getUniqueId() + ltp.toString()
              + " sending ok response for dialog " + Log.LINE_SEPARATOR
              + response.toString());
        
        dialog.accept(response);
      }
      else
      {
        // send 200 OK response
        final DsSipInvitation invitation = ltp.getInvitation();
        synchronized (invitation)
        {
          DsSipResponse response = invitation.createResponse(200, null, ltp.getContactHeader());
          
          addHedersToOkResponse(response, sdpBody);
          
          if(Log.isEnabled(Log.DEBUG2))
            Log.debug2(ltp.getUniqueId() + ltp.toString() + " sending "
                + "ok response for INVITE " + Log.LINE_SEPARATOR + response.toString());
          
          dialog = invitation.accept(response);
        }
        
        ltp.setDialog(dialog);
        dialog.setApplicationData(ltp);
      }
      
      return true;
    }
    catch(Exception e)
    {
      Log.log("LTP_STACK_ERROR", new Object[] {ltp, e.getMessage()});
      ex = e;
    }
    
    // Reached only when sending failed, with ex holding the exception caught above.
    setDisconnected("sendOK() error",
        CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR,
        ex, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    
    return false;
  }
  
  private void addHedersToOkResponse(DsSipResponse response, SDPBodyImpl sdpBody)
  throws DsSipParserException, DsSipParserListenerException
  {
    // set SDP body:
    response.setBody(sdpBody.getBytes(), sdpBody.getDsContentType());
    
    // add JASMIN headers:
    addMediaJasminHeaders(response);
  }
  
  @Override
  void processAck(DsSipInviteDialog dialog)
  {
    final DsSipAckMessage ack = dialog.getAck();
    
    final RemoteMediaTerminal rmt = ltp.getRemoteMediaTerminal();
    
    xtrace(ltp.getUniqueId() + ltp.toString() + "Processing ACK");
    
    if ( Log.isEnabled(Log.DEBUG1) )
      Log.debug1(ltp.getUniqueId() + ltp.toString() + " process Ack for "
          + ack.getCallId().toString() + ", isReplacing=" + ltp.isReplacing() +
          ", body=" + ack.getBody());
    
    // An exception from rmt.update is held back, so an unsupported media transport ends the call
    // with a cause 47 BYE before any parse error is reported.
    if ( ack.hasBody() )
    {
      Exception ex = null;
      try
      {
        rmt.update(ack);
      }
      catch(Exception e) {ex = e;}
      
      
      ProviderImpl provider = rmt.getProvider();
      if ( !ValidationUtil.validateMediaSupported(rmt.isEarlyOffer(), provider.isSRTP(),
          provider.isSRTPFallBack(), rmt.isSecureMediaTransport(), rmt.isAES() ) )
      {
        if ( Log.isEnabled(Log.DEBUG1) )
        {
          Log.debug1("AlertedState::processAck:: ******************** RTP Request ----> RTP Response **********************");
          Log.debug1(ltp.getUniqueId() + ltp.toString() + " Media Tranport is not supported :: Not Acceptable Media. " +
              "Rejecting the processing of Ack ");
        }
        setDisconnected("processAck() error " + "Media Transport not supported. ",
            CallConnectionDisconnectedEvent.Cause.MEDIA_TRANSPORT_NOT_SUPPORTED,
            null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
        String reason = "Q.850;cause=47";
        sendBye(dialog, reason, null);
        return;
      }
      
      if ( ex != null )
      {
        Log.log("PARSE_MESSAGE_ERROR", new Object[] {ack, ex});
        setDisconnected("processAck() error",
            CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR,
            ex, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
        sendBye(dialog, "PARSE_MESSAGE_ERROR", null);
        return;
      }
    }
    else
    {
      if(Log.isEnabled(Log.DEBUG2)) Log.debug2(ltp.getUniqueId() + this.toString()
          + " No Media in ack");
    }
    // A null contact from the INVITE disconnects the call and sends BYE with reason
    // "Q.850;cause=96".
    if ( null == validateInviteContact() )
    {
      String reason = "Q.850;cause=96";
      setDisconnected("processInvite() error",
          CallConnectionDisconnectedEvent.Cause.UNKNOWN,
          "error", LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
      
      sendBye(dialog, reason, null);
      return;
    }
    
    // update the remote contact from the ACK
    rmt.updateRemoteContact(ack);
    
    String errMsg = null;
    
    // If the remote media terminal is not valid, errMsg becomes "Q.850;cause=96" and serves as
    // both the disconnect message and the BYE reason below.
    if(ltp.getRemoteMediaTerminal().isValid())
    {
      ConnectionImpl loCon = getConnection();
      
      // A replacing call moves to ConnectedState without dispatching a new active event.
      if(!ltp.isReplacing())
      {
        CallConnectionActiveEvent ccae = new CallConnectionActiveEvent(loCon,CallConnectionActiveEvent.Cause.ANSWERED, null, ack);
        ltp.dispatchEvent(ccae);
      }
      else
      {
        if(Log.isEnabled(Log.DEBUG1))
          Log.debug1(ltp.getUniqueId() + ltp.toString() +
              " processAck() - do NOT send ConnectionActiveEvent for " + loCon);
      }
      
      ConnectedState state = new ConnectedState(ltp);
      state.activate();

      // A null transmit hash key is logged as a plain RTP exchange, and a non-null key as SRTP;
      // the call flow is the same either way.
      if (rmt.getTxHashKey() == null )
      {
        if(Log.isEnabled(Log.DEBUG1))
          Log.debug2("AlertedState::processAck:: offer-answer-negotiation ******************** RTP Request ----> RTP Response **********************");
      }
      else
      {
        if(Log.isEnabled(Log.DEBUG1))
          Log.debug2("AlertedState::processAck:: offer-answer-negotiation ******************** SRTP Request ----> SRTP Response **********************");
      }

      return;
    }
    else
    {
      Log.log("LTP_NO_MEDIA_FOR_DIALOG", new Object[] {ltp, invite, ack,
          ltp.getRemoteMediaTerminal()});
      
      errMsg = "Q.850;cause=96";
    }
    
    setDisconnected(errMsg, CallConnectionDisconnectedEvent.Cause.IMPLEMENTATION_ERROR,
        errMsg, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    
    sendBye(dialog, errMsg, null);
  }

  
  /**
   * Returns null without consulting SipUtil when there is no invitation; otherwise returns
   * SipUtil.getContactHeader's result for the INVITE, and processAck treats a null result as
   * failure.
   */
  String validateInviteContact()
  {
    if (null != ltp.getInvitation())
      return SipUtil.getContactHeader(ltp.getInvitation().getInvite());
	  
    if(Log.isEnabled(Log.DEBUG1))
      Log.debug1(ltp.getUniqueId() + ltp.toString()
		 + " Contact Header in INVITE is null ");

    return null;
  }

  private void xtrace(String logstr)
  {
    if(Log.isEnabled(Log.DEBUG))
      Log.debug(logstr);
  }

  @Override
  void processCanceled(DsSipCancelMessage cancel)
  {
    if(Log.isEnabled(Log.DEBUG1))
      Log.debug1(ltp.getUniqueId() + ltp.toString()
          + " processCancel request " + cancel);
    
    if(Log.isEnabled(Log.DEBUG))
      Log.debug(ltp.getUniqueId() + ltp.toString()
          + "ProcessCancel request.");
    
    // A CANCEL from the peer is recorded as a normal remote disconnect; this method sends no
    // response of its own.
    setDisconnected("processCanceled",
        CallConnectionDisconnectedEvent.Cause.NORMAL,
        cancel, LocalTerminationPointImpl.REMOTE_DISCONNECT, null);
  }
  
  @Override
  void processTerminated(DsSipInviteDialog dialog)
  {
    if(Log.isEnabled(Log.DEBUG1))
      Log.debug1(ltp.getUniqueId() + ltp.toString() + " process Terminated");
    
    setDisconnected("processTerminated",
        CallConnectionDisconnectedEvent.Cause.NORMAL,
        "processTerminated",
        LocalTerminationPointImpl.REMOTE_DISCONNECT, null);
  }
  
  @Override
  void disconnect(int cause, int code,
      Map<String, String> appData)
      throws IllegalStateException
  {
    setDisconnected("disconnect", cause, null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    
    DsSipInviteDialog dialog = ltp.getDialog();
    // A final response on the dialog means the call was already answered, so it is ended with BYE;
    // otherwise it is still ringing and is rejected as BUSY.
    if (dialog != null && dialog.getFinalResponse() != null)
    {
      // dialog exists already
      String reason = "local disconnect";
      // Only codes 1 to 127 become a Q.850 reason, e.g. code 16 gives "Q.850;cause=16"; 0,
      // negative values and 128 or more keep "local disconnect".
      if(code > 0 && code < 128)
        reason = "Q.850;cause=" + code;
      
      sendBye(dialog, reason, null);
    }
    else
    {
      // no dialog or no final response yet: reject with 486
      sendReject(Connection.RejectReasonCode.BUSY, code);
    }
  }
  
  @Override
  void reject(int rejectCause, int code) throws IllegalStateException
  {
    // The reject cause also serves as the disconnect cause, and the connection is marked
    // disconnected before the reject is sent.
    setDisconnected("local reject, reason=" + rejectCause,
        rejectCause, null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null);
    
    sendReject(rejectCause, code);
  }
  
  @Override
  void redirect(String address) throws IllegalStateException
  {
    // Delegates to redirectImpl, the inherited method that performs the redirect.
    redirectImpl(address);
  }
}
