// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Non-INVITE requests inside an INVITE dialog, both ways. errorType: 1 = timeout, 2 = transport error. */
public interface DsSipInviteDialogNonInviteProcessInterface {
    void request(DsSipInviteDialog dialog, DsSipServerTransaction transaction);

    void requestResponded(DsSipInviteDialog dialog, DsSipResponse response, DsSipClientTransaction transaction);

    void requestError(DsSipInviteDialog dialog, DsSipTransaction transaction, int errorType);
}
