package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitationInterface;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * Simple DS class implementing the DS interface in order 
 * to hook up the DS callback methods to the jasmin call processing 
 * state machine by relaying calls to an InvitationListener instance.
 */
public class InvitationCallback implements DsSipInvitationInterface {

    // protected constructor prevents default construct
    protected InvitationCallback()
    {
        // Subclasses calling super() fail here, so they must use the listener constructor.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Public constructor sets the state machine which will
     * receive callback notifications.
     */
    public InvitationCallback( InvitationListener listener ) 
    {
        if( listener == null ) {
            throw new NullPointerException("illegal null listener");
        }
        this.listener = listener;
    }

    // Relay cancelled() call to the state machine
    public void cancelled( DsSipInvitation invitation, DsSipCancelMessage cancel )
    {
        listener.processCanceled( cancel );
    }

    /**
     * The dialog given by the stack is passed on unchanged.
     */
    public void proceeding( DsSipInvitation invitation, DsSipResponse response, DsSipInviteDialog dialog )
    {
        listener.processProvisionalResponse( response, dialog );
    }
    
    public void proceeding( DsSipInvitation invitation, DsSipResponse response )
    {
        // With no dialog supplied, null is passed, so processProvisionalResponse must accept a
        // null dialog.
        listener.processProvisionalResponse( response, null );
    }
    
    // Relay accepted() call to the state machine
    public void accepted( DsSipInvitation invitation, DsSipInviteDialog dialog )
    {
        listener.processAccepted( dialog );
    }

    // Relay rejected() call to the state machine
    public void rejected( DsSipInvitation invitation )
    {
        // The listener gets only the final response, not the invitation.
        listener.processRejected( invitation.getFinalResponse() );
    }

    // Relay timeOut() call to the state machine
    public void timeOut( DsSipInvitation invitation )
    {
        listener.processTimeOut();
    }

    // Relay transportError() call to the state machine
    public void transportError( DsSipInvitation invitation )
    {
        listener.processTransportError();
    }
    
    // The state machine
    private final InvitationListener listener;
}
