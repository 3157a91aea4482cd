// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The live dialogs, by Call-ID, local tag and remote tag. */
public class DsSipDialogTable {
    private final Map<DsSipDialogKey, DsSipDialog> dialogs = new ConcurrentHashMap<>();

    DsSipDialogTable() {
    }

    /** toTag and fromTag as in a received Replaces header: the local and the remote tag. */
    public DsSipDialog get(DsByteString toTag, DsByteString fromTag, DsByteString callId) {
        if (toTag == null || fromTag == null || callId == null) {
            return null;
        }
        return dialogs.get(new DsSipDialogKey(callId.toString(), toTag.toString(), fromTag.toString()));
    }

    public Set<DsSipDialogKey> keySet() {
        return dialogs.keySet();
    }

    public String dump() {
        return dialogs.keySet().toString();
    }

    DsSipDialog get(String callId, String localTag, String remoteTag) {
        return dialogs.get(new DsSipDialogKey(callId, localTag, remoteTag));
    }

    void put(DsSipDialog d) {
        dialogs.put(d.getKey(), d);
    }

    void remove(DsSipDialog d) {
        dialogs.remove(d.getKey(), d);
    }
}
