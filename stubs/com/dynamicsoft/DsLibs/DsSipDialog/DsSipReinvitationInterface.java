// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Progress of a re-INVITE, incoming (cancelled, ack) or outgoing (proceeding, accepted, rejected). */
public interface DsSipReinvitationInterface {
    void cancelled(DsSipReinvitation reinvitation, DsSipCancelMessage cancel);

    void ack(DsSipReinvitation reinvitation);

    void proceeding(DsSipReinvitation reinvitation, DsSipResponse response);

    void accepted(DsSipReinvitation reinvitation);

    void rejected(DsSipReinvitation reinvitation);
}
