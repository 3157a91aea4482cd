package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * Internal private interface for the set of callback functions
 * which change the LTP state.
 */
public interface InvitationListener {

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processCanceled( DsSipCancelMessage cancel );

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processProvisionalResponse( DsSipResponse response, DsSipInviteDialog dialog ); 

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processAccepted( DsSipInviteDialog dialog );

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processRejected( DsSipResponse response ); 

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processTimeOut();

    // Like the DS callback, but no need for DsSipEvent parm.
    public void processTransportError();
}
