package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialogInterface;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialogNonInviteProcessInterface;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * Simple DS class implementing the DS interface in order 
 * to hook up the DS callback methods to the jasmin call processing
 * state machine by relaying calls to an InvitationDialogListener instance.
 */
public class InvitationDialogCallback
    implements DsSipInviteDialogInterface, DsSipInviteDialogNonInviteProcessInterface
{

    // protected constructor prevents default construct
    protected InvitationDialogCallback()
    {
        // Subclasses calling super() fail here, so they must use the listener constructor.
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Public constructor sets the state machine which will
     * receive callback notifications.
     */
    public InvitationDialogCallback(InvitationDialogListener listener)
    {
        if( listener == null ) {
            throw new NullPointerException("illegal null listener");
        }
        this.listener = listener;
    }

    // Relay proceeding() call to the state machine
    public void proceeding( DsSipInviteDialog dialog, DsSipResponse response )
    {
        listener.processProvisionalResponse( response, dialog );
    }

    // Relay accepted() call to the state machine
    public void accepted( DsSipInviteDialog dialog )
    {
        listener.processAccepted( dialog );
    }

    // Relay rejected() call to the state machine
    public void rejected( DsSipInviteDialog dialog )
    {
        listener.processRejected( dialog.getFinalResponse() );
    }

    // Relay ack() call to the state machine
    public void ack( DsSipInviteDialog dialog )
    {
        listener.processAck( dialog );
    }

    // Relay terminated() call to the state machine
    public void terminated( DsSipInviteDialog dialog )
    {
        listener.processTerminated( dialog );
    }

    // Unexpected callback, only logged
    public void terminate(DsSipInviteDialog dialog, DsSipReinvitation reinvitation)
    {
        // A terminate carrying a reinvitation is never relayed, so the listener does not see it.
        Log.log( "UNEXPECTED_CALLBACK_ERROR",
            new Object[] {"InvitationDialogCallback.terminate()", reinvitation} );
    }

    // Handles in-dialog non-INVITE requests: INFO is relayed to the state
    // machine, anything else is logged and answered with an error
    // (200 for UPDATE)
    public void request( DsSipInviteDialog dialog, DsSipServerTransaction serverTransaction )
    {
        DsSipRequest request = serverTransaction.getRequest();
        DsByteString method = request.getMethod();
        // Unexpected methods get 488 (Not Acceptable Here). UPDATE instead gets 200 (OK), so it is
        // answered without being acted on.
        int errResponseCode = 488;
        if( method.equals( DsSipConstants.BS_UPDATE ) ) {
            errResponseCode = 200;
        }

        // Exceptions from the listener or from sending the response are logged and not passed back
        // to the stack.
        try {
            if( method.equals( DsSipConstants.BS_INFO ) ) {
                // No response is sent here for INFO, so the listener must answer it on the server
                // transaction.
                listener.processInfo( serverTransaction );
            }
            else {
                Log.log( "UNEXPECTED_CALLBACK_ERROR",
                    new Object[] {"InvitationDialogCallback.request()", request} );
                serverTransaction.sendResponse( errResponseCode );
            }
        }
        catch(RuntimeException re) {
            Log.log( "STACK_ERROR", new Object[] {re} );
        }
        catch(Exception e) {
            Log.log( "STACK_ERROR", new Object[] {e} );
        }
    }

    // Relay reinvited() call to the state machine
    public void reinvited( DsSipInviteDialog dialog, DsSipReinvitation reinvitation )
    {
        listener.processReinvited( reinvitation );
    }

    public void requestResponded( DsSipInviteDialog dialog, DsSipResponse response, DsSipClientTransaction clientTransaction )
    {
        if( Log.isEnabled( Log.DEBUG1 ) ) {
            Log.debug( "In Dialog Message response received" );
        }
        // Only responses to INFO are relayed; responses to other in-dialog requests are only
        // logged.
        DsByteString method = response.getCSeqMethod();
        if( Log.isEnabled( Log.DEBUG2 ) ) {
            Log.debug( "Method is "+ method );
        }
        if( method.equals( DsSipConstants.BS_INFO) ) {
            listener.processInfoResponse( response );
        }
    }

    public void requestError( DsSipInviteDialog dialog, DsSipTransaction transaction, int errorType )
    {
        if( Log.isEnabled( Log.DEBUG1 ) ) {
            Log.debug( "In Dialog Message error resonse received" );
        }

        // No response came, so a 408 to the failed request is relayed, only when it is an INFO.
        DsSipResponse response = new DsSipResponse( 408, ((DsSipClientTransaction) transaction).getRequest(), null, null );
        DsByteString method = response.getCSeqMethod();
        if( Log.isEnabled( Log.DEBUG2 ) ) {
            Log.debug( "Method is "+ method );
        }
        if( method.equals( DsSipConstants.BS_INFO) ) {
            listener.processInfoResponse( response );
        }
    }

    // The state machine
    private final InvitationDialogListener listener;
}
