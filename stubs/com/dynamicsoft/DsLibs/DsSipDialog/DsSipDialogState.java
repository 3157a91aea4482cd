// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import gov.nist.javax.sip.message.SIPMessage;

import java.util.List;

/** The bookkeeping of one dialog; one stable object per dialog (callers synchronize on it, so it uses a private lock). */
public class DsSipDialogState {
    private final Object lock = new Object();
    private final String callId;
    private final String localTag;
    private final String localUri;
    private final String remoteUri;
    private String remoteTag;
    private long localCSeq;
    private long remoteCSeq;
    private String remoteTarget;
    private List<String> routeSet;
    private String localContact;

    DsSipDialogState(String callId, String localTag, String remoteTag, String localUri, String remoteUri, long localCSeq,
            long remoteCSeq, String remoteTarget, List<String> routeSet, String localContact) {
        this.callId = callId;
        this.localTag = localTag;
        this.remoteTag = remoteTag;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.localCSeq = localCSeq;
        this.remoteCSeq = remoteCSeq;
        this.remoteTarget = remoteTarget;
        this.routeSet = routeSet;
        this.localContact = localContact;
    }

    // stand-in glue: the dialog's Call-ID (events layer)
    public DsByteString getCallId() {
        return new DsByteString(callId);
    }

    // stand-in glue: the dialog's local tag (events layer)
    public DsByteString getLocalTag() {
        return new DsByteString(localTag);
    }

    // stand-in glue: the dialog's remote tag (events layer)
    public DsByteString getRemoteTag() {
        synchronized (lock) {
            return new DsByteString(remoteTag);
        }
    }

    // stand-in glue: a complete in-dialog request with the next CSeq, as DsSipInviteDialog.createSubsequentRequest
    public DsSipRequest createRequest(DsByteString method) throws DsSipDialogException {
        return build(method.toString(), nextCSeq());
    }

    /** Applies an incoming re-INVITE: 0 if it fits the dialog (remote target and CSeq taken over), else non-zero. */
    public int update(DsSipInviteMessage reInvite, boolean b) {
        SIPMessage j;
        try {
            j = SipText.parse(reInvite);
        } catch (DsSipDialogException e) {
            return 1;
        }
        synchronized (lock) {
            if (!callId.equals(j.getCallId().getCallId()) || !localTag.equals(j.getTo().getTag())
                    || !remoteTag.equals(j.getFrom().getTag())) {
                return 2;
            }
            long n = j.getCSeq().getSeqNumber();
            if (n < remoteCSeq) {
                return 3;
            }
            remoteCSeq = n;
            String target = SipText.contactUri(j);
            if (target != null) {
                remoteTarget = target;
            }
            return 0;
        }
    }

    public String toVerboseString() {
        synchronized (lock) {
            return "DsSipDialogState[callId=" + callId + ", localTag=" + localTag + ", remoteTag=" + remoteTag + ", localUri="
                    + localUri + ", remoteUri=" + remoteUri + ", localCSeq=" + localCSeq + ", remoteCSeq=" + remoteCSeq
                    + ", remoteTarget=" + remoteTarget + ", routeSet=" + routeSet + ", localContact=" + localContact + ']';
        }
    }

    String callId() {
        return callId;
    }

    String localTag() {
        return localTag;
    }

    String remoteTag() {
        synchronized (lock) {
            return remoteTag;
        }
    }

    DsSipDialogKey key() {
        synchronized (lock) {
            return new DsSipDialogKey(callId, localTag, remoteTag);
        }
    }

    long nextCSeq() {
        synchronized (lock) {
            return ++localCSeq;
        }
    }

    /** A request sent in the dialog was resent with a higher CSeq (digest auth): later requests go above it. */
    void sawLocalCSeq(long n) {
        synchronized (lock) {
            localCSeq = Math.max(localCSeq, n);
        }
    }

    /** Takes an incoming request's CSeq; false if it is older than the last one. */
    boolean takeRemoteCSeq(long n) {
        synchronized (lock) {
            if (n <= remoteCSeq) {
                return false;
            }
            remoteCSeq = n;
            return true;
        }
    }

    /** Takes the remote tag, target and (if given) route set from a response that creates or confirms the dialog. */
    void takeResponse(String tag, SIPMessage j, List<String> routes) {
        synchronized (lock) {
            remoteTag = tag;
            String target = SipText.contactUri(j);
            if (target != null) {
                remoteTarget = target;
            }
            if (routes != null) {
                routeSet = routes;
            }
        }
    }

    void takeRemoteTarget(SIPMessage j) {
        String target = SipText.contactUri(j);
        if (target != null) {
            synchronized (lock) {
                remoteTarget = target;
            }
        }
    }

    void setLocalContact(String contact) {
        if (contact != null) {
            synchronized (lock) {
                localContact = contact;
            }
        }
    }

    String localContact() {
        synchronized (lock) {
            return localContact;
        }
    }

    /** Builds an in-dialog request (no Via: the transaction layer adds it); the local Contact for target refreshes. */
    DsSipRequest build(String method, long cseq) throws DsSipDialogException {
        boolean withContact = method.equals("INVITE") || method.equals("REFER") || method.equals("UPDATE");
        StringBuilder sb = new StringBuilder(512);
        synchronized (lock) {
            sb.append(method).append(' ').append(remoteTarget).append(" SIP/2.0\r\n");
            for (String r : routeSet) {
                sb.append("Route: ").append(r).append("\r\n");
            }
            sb.append("Max-Forwards: 70\r\n");
            sb.append("From: ").append(localUri).append(";tag=").append(localTag).append("\r\n");
            sb.append("To: ").append(remoteUri).append(";tag=").append(remoteTag).append("\r\n");
            sb.append("Call-ID: ").append(callId).append("\r\n");
            sb.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
            if (withContact && localContact != null) {
                sb.append("Contact: ").append(localContact).append("\r\n");
            }
        }
        sb.append("Content-Length: 0\r\n\r\n");
        return (DsSipRequest) SipText.toDs(sb.toString());
    }
}
