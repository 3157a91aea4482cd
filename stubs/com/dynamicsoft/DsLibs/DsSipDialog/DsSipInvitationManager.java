// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipDialog;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipRequestInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Takes over INVITE, ACK, CANCEL, BYE and the other in-dialog requests: new INVITEs become invitations, in-dialog requests go
 * to their INVITE dialog (481 when there is none), and retransmitted 2xx to our INVITEs get our ACK again.
 */
public class DsSipInvitationManager implements DsSipRequestInterface {
    private static final long T1 = 500;
    private static final long T2 = 4000;
    private static final DsSipDialogTable TABLE = new DsSipDialogTable();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DsSipDialog-timer");
        t.setDaemon(true);
        return t;
    });
    /** Pending incoming INVITEs and re-INVITEs (for CANCEL and late retransmissions), by Call-ID and Via branch. */
    private static final Map<String, Object> SERVER_INVITES = new ConcurrentHashMap<>();
    private static volatile DsSipInvitationManager instance;

    private final DsSipTransactionManager tm;
    private final DsSipNewInvitationInterface callback;

    private DsSipInvitationManager(DsSipTransactionManager tm, DsSipNewInvitationInterface callback) {
        this.tm = tm;
        this.callback = callback;
    }

    public static synchronized DsSipInvitationManager getInstance(DsSipTransactionManager tm, DsSipNewInvitationInterface cb) {
        if (instance == null) {
            instance = new DsSipInvitationManager(tm, cb);
            for (String m : new String[] {"INVITE", "ACK", "CANCEL", "BYE", "UPDATE", "REFER"}) {
                tm.setRequestInterface(instance, m);
            }
            tm.setStrayResponseInterface(instance::strayResponse);
        }
        return instance;
    }

    public static DsSipDialogTable getDialogTable() {
        return TABLE;
    }

    public static DsSipInvitation createInvitation(DsSipInviteMessage invite, DsSipInvitationInterface ic,
            DsSipInviteDialogInterface idc, DsSipReinvitationInterface rc) {
        return new DsSipInvitation(invite, ic, idc, rc);
    }

    @Override
    public void request(DsSipServerTransaction txn) {
        try {
            SIPRequest j = (SIPRequest) SipText.parse(txn.getRequest());
            String method = j.getMethod();
            String toTag = j.getTo().getTag();
            if (method.equals("CANCEL")) {
                cancel(txn, j);
            } else if (method.equals("INVITE") && toTag == null) {
                invite(txn, j);
            } else {
                DsSipDialog d = toTag == null ? null : TABLE.get(j.getCallId().getCallId(), toTag, j.getFrom().getTag());
                if (d instanceof DsSipInviteDialog dialog) {
                    dialog.received(txn, j);
                } else if (!method.equals("ACK")) {
                    txn.sendResponse(481);
                }
            }
        } catch (Exception e) {
            SipText.LOG.debug("cannot process " + txn.getRequest().getMethod(), e);
        }
    }

    private void invite(DsSipServerTransaction txn, SIPRequest j) {
        DsSipInvitation inv = new DsSipInvitation(txn, j);
        if (SERVER_INVITES.putIfAbsent(SipText.txnKey(j), inv) != null) {
            return; // a retransmission that outlived its transaction
        }
        try {
            callback.invitation(inv);
        } catch (RuntimeException e) {
            SipText.LOG.debug("invitation callback failed", e);
        }
    }

    private void cancel(DsSipServerTransaction txn, SIPRequest j) throws IOException, DsException {
        Object target = SERVER_INVITES.get(SipText.txnKey(j));
        if (target == null) {
            txn.sendResponse(481);
            return;
        }
        txn.sendResponse(200);
        DsSipCancelMessage cancel = (DsSipCancelMessage) txn.getRequest();
        if (target instanceof DsSipInvitation inv) {
            inv.cancelled(cancel);
        } else {
            ((DsSipReinvitation) target).cancelled(cancel);
        }
    }

    private void strayResponse(DsSipResponse r) {
        try {
            SIPMessage j = SipText.parse(r);
            if (r.getStatusCode() / 100 == 2 && "INVITE".equals(j.getCSeq().getMethod())) {
                DsSipDialog d = TABLE.get(j.getCallId().getCallId(), j.getFrom().getTag(), j.getTo().getTag());
                if (d instanceof DsSipInviteDialog dialog) {
                    dialog.resendAck(j.getCSeq().getSeqNumber());
                }
            }
        } catch (Exception e) {
            SipText.LOG.debug("stray response dropped", e);
        }
    }

    static DsSipTransactionManager tm() throws DsSipDialogException {
        DsSipInvitationManager m = instance;
        if (m == null) {
            throw new DsSipDialogException("DsSipInvitationManager.getInstance was not called");
        }
        return m.tm;
    }

    static void remember(String txnKey, Object serverInvite) {
        SERVER_INVITES.put(txnKey, serverInvite);
    }

    /** The final response went out: forget the server INVITE once its transaction would be over (64*T1). */
    static void forgetLater(String txnKey, Object serverInvite) {
        TIMER.schedule(() -> SERVER_INVITES.remove(txnKey, serverInvite), 64 * T1, TimeUnit.MILLISECONDS);
    }

    /** Retransmits a 2xx to an INVITE (T1 doubling up to T2) until stopped; after 64*T1 runs onTimeout. */
    static Resender resend(DsSipMessage response, Runnable onTimeout) {
        Resender r = new Resender(response, onTimeout);
        TIMER.schedule(r, T1, TimeUnit.MILLISECONDS);
        return r;
    }

    static final class Resender implements Runnable {
        private final DsSipMessage message;
        private final Runnable onTimeout;
        private long interval = T1;
        private long elapsed;
        private volatile boolean stopped;

        private Resender(DsSipMessage message, Runnable onTimeout) {
            this.message = message;
            this.onTimeout = onTimeout;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            elapsed += interval;
            if (elapsed >= 64 * T1) {
                stopped = true;
                CompletableFuture.runAsync(onTimeout);
                return;
            }
            try {
                tm().sendStateless(message);
            } catch (IOException | DsSipDialogException e) {
                SipText.LOG.debug("2xx retransmission failed", e);
            }
            interval = Math.min(2 * interval, T2);
            TIMER.schedule(this, interval, TimeUnit.MILLISECONDS);
        }

        void stop() {
            stopped = true;
        }
    }
}
