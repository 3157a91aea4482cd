// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipRefer;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogState;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipEventPackage;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriberInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReferMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;
import org.apache.log4j.Logger;

import java.io.IOException;

/** A REFER sent in an INVITE dialog, with its implicit "refer" subscription (whose NOTIFYs may overtake the 202). */
public class DsSipOutgoingReferRequest {
    private static final Logger LOG = Logger.getLogger("com.dynamicsoft.DsLibs.DsSipRefer");
    private static final DsSipEventPackage REFER = DsSipEventPackage.add(new DsByteString("refer"), 0L, 0L, false, (short) 0);

    private final DsSipDialogState state;
    private final DsSipReferMessage refer;
    private final DsSipOutgoingReferInterface cb;
    private final DsSipSubscriberInterface subscriberCb;
    private volatile DsSipSubscribeDialog dialog;
    private volatile DsSipResponse provisionalResponse;
    private volatile DsSipResponse finalResponse;

    private DsSipOutgoingReferRequest(DsSipDialogState state, DsSipReferMessage refer, DsSipOutgoingReferInterface cb,
            DsSipSubscriberInterface subscriberCb) {
        this.state = state;
        this.refer = refer;
        this.cb = cb;
        this.subscriberCb = subscriberCb;
    }

    /** The REFER must be complete (from createSubsequentRequest). */
    public static DsSipOutgoingReferRequest newInstance(DsSipDialogState s, DsSipReferMessage refer, DsSipOutgoingReferInterface o,
            DsSipSubscriberInterface sub) {
        return new DsSipOutgoingReferRequest(s, refer, o, sub);
    }

    public void start() throws IOException, DsException {
        dialog = DsSipSubscribeDialog.createSubscribeDialog(state, REFER, null, 0L, subscriberCb);
        try {
            DsSipTransactionManager.getTransactionManager().createClientTransaction(refer, new Callback(), null).start();
        } catch (IOException | DsException | RuntimeException e) {
            drop();
            throw e;
        }
    }

    public DsSipResponse getFinalResponse() {
        return finalResponse;
    }

    public DsSipResponse getProvisionalResponse() {
        return provisionalResponse;
    }

    /** Ends the implicit subscription of a REFER that failed (a usage: local cleanup only). */
    private void drop() {
        try {
            dialog.getSubscriber().terminate();
        } catch (DsSipDialogException e) {
            LOG.debug("cannot end the refer subscription", e);
        }
    }

    private final class Callback implements DsSipClientTransactionInterface {
        @Override
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            provisionalResponse = response;
            cb.proceeding(DsSipOutgoingReferRequest.this);
        }

        @Override
        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response) {
            finalResponse = response;
            if (response.getResponseClass() == 2) {
                cb.accepted(DsSipOutgoingReferRequest.this, dialog, dialog.getSubscriber());
            } else {
                drop();
                cb.rejected(DsSipOutgoingReferRequest.this);
            }
        }

        @Override
        public void timeOut(DsSipClientTransaction ct) {
            drop();
            cb.timeOut(DsSipOutgoingReferRequest.this);
        }

        @Override
        public void icmpError(DsSipClientTransaction ct) {
            drop();
            cb.transportError(DsSipOutgoingReferRequest.this);
        }
    }
}
