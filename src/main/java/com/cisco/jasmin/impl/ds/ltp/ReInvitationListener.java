package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;

/**
 * Listener of re invitation.
 */
public interface ReInvitationListener {
    
    /** re invitation was cancelled */
    public void processReinvitationCancelled(DsSipReinvitation reInvite, DsSipCancelMessage cancel);

    /** ACK for the re invitation was received */
    public void processReinvitationAck(DsSipReinvitation reInvite);

    /** The reinvite was accepted and needs an ack. */
    public void processReinvitationAccepted(DsSipReinvitation reInvite);
        
    public void processReinvitationRejected(DsSipReinvitation reInvite);

}
