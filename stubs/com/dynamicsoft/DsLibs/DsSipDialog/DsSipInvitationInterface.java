// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Progress of an initial INVITE. */
public interface DsSipInvitationInterface {
    void cancelled(DsSipInvitation invitation, DsSipCancelMessage cancel);

    void proceeding(DsSipInvitation invitation, DsSipResponse response, DsSipInviteDialog dialog);

    void proceeding(DsSipInvitation invitation, DsSipResponse response);

    void accepted(DsSipInvitation invitation, DsSipInviteDialog dialog);

    void rejected(DsSipInvitation invitation);

    void timeOut(DsSipInvitation invitation);

    void transportError(DsSipInvitation invitation);
}
