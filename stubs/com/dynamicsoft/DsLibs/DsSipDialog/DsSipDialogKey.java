// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import java.util.Objects;

/** Identity of a dialog: Call-ID, local tag and remote tag. */
public class DsSipDialogKey {
    private final String callId;
    private final String localTag;
    private final String remoteTag;

    DsSipDialogKey(String callId, String localTag, String remoteTag) {
        this.callId = callId;
        this.localTag = localTag;
        this.remoteTag = remoteTag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DsSipDialogKey k && Objects.equals(callId, k.callId) && Objects.equals(localTag, k.localTag)
                && Objects.equals(remoteTag, k.remoteTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(callId, localTag, remoteTag);
    }

    @Override
    public String toString() {
        return callId + ";local-tag=" + localTag + ";remote-tag=" + remoteTag;
    }
}
