/*
 * Relays re-INVITE events from the SIP library's dialog callbacks to the ReInvitationListener
 * given at construction, one listener call per event. Cancel, ACK, accept and reject each go to
 * the listener method of the same meaning with the same reinvite object, while provisional
 * responses stop here.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipReinvitationInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * Passes re invitation events to a {@link ReInvitationListener}.
 */
public class ReInvitationCallback implements DsSipReinvitationInterface {
    
    private final ReInvitationListener listener;

    /**
     * Rejects construction without a listener, so listener is never null afterwards.
     */
    protected ReInvitationCallback() {
        throw new IllegalStateException("invalid constructor");
    }
    
    public ReInvitationCallback(ReInvitationListener listener) {
        if (listener == null) {
            throw new NullPointerException("illegal null listener");
        }
        this.listener = listener;
    }
    
    /**
     * The CANCEL message is passed on together with the reinvite so the listener can inspect it.
     */
    public void cancelled(DsSipReinvitation reinvite, DsSipCancelMessage cancel) {
        listener.processReinvitationCancelled(reinvite, cancel);
    }

    public void ack(DsSipReinvitation reinvite) {
        listener.processReinvitationAck(reinvite);
    }

    public void proceeding(DsSipReinvitation reinvite, DsSipResponse response) {
        // provisional responses are ignored
    }

    public void accepted(DsSipReinvitation reinvite) {
        listener.processReinvitationAccepted(reinvite);
    }

    public void rejected(DsSipReinvitation reinvite) {
        listener.processReinvitationRejected(reinvite);
    }

}
