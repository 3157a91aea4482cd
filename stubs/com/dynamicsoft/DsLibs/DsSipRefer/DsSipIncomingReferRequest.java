// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipRefer;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.io.IOException;

/** An incoming REFER; nothing creates one (incoming REFER is not supported), it is here for NewReferCallback. */
public class DsSipIncomingReferRequest {
    private final DsSipServerTransaction txn;

    DsSipIncomingReferRequest(DsSipServerTransaction txn) {
        this.txn = txn;
    }

    public DsSipRequest getRequest() {
        return txn.getRequest();
    }

    public DsSipResponse createResponse(int code) {
        return new DsSipResponse(code, txn.getRequest(), null, null);
    }

    public void reject(DsSipResponse response) throws IOException, DsException {
        txn.sendResponse(response);
    }
}
