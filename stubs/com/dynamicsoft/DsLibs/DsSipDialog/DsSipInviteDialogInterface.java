// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Events of an INVITE dialog. The stack reports responses at the invitation level, so proceeding/accepted/rejected here are not fired. */
public interface DsSipInviteDialogInterface {
    void proceeding(DsSipInviteDialog dialog, DsSipResponse response);

    void accepted(DsSipInviteDialog dialog);

    void rejected(DsSipInviteDialog dialog);

    void ack(DsSipInviteDialog dialog);

    void terminated(DsSipInviteDialog dialog);

    void terminate(DsSipInviteDialog dialog, DsSipReinvitation reinvitation);

    void reinvited(DsSipInviteDialog dialog, DsSipReinvitation reinvitation);
}
