package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * Internal private interface for the set of callback functions
 * which change the LTP state. 
 */
public interface InvitationDialogListener {

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processProvisionalResponse( DsSipResponse response, DsSipInviteDialog dialog ); 

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processAccepted( DsSipInviteDialog dialog );

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processRejected( DsSipResponse response ); 

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processAck( DsSipInviteDialog dialog );

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processTerminated( DsSipInviteDialog dialog ); 

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processReinvited( DsSipReinvitation reinvitation ); 

    /**
     * Receives an in-dialog INFO. InvitationDialogCallback sends no response for it, so the
     * implementer must answer it.
     */
    public void processInfo( DsSipServerTransaction serverTransaction ); 
    
    /**
     * Receives responses to INFO requests sent in the dialog, both from requestResponded and
     * requestError.
     */
    public void processInfoResponse( DsSipResponse response );
}
