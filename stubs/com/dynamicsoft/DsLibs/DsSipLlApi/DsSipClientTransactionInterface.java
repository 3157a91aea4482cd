// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipLlApi;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

public interface DsSipClientTransactionInterface {
    void provisionalResponse(DsSipClientTransaction transaction, DsSipResponse response);

    void finalResponse(DsSipClientTransaction transaction, DsSipResponse response);

    void timeOut(DsSipClientTransaction transaction);

    void icmpError(DsSipClientTransaction transaction);
}
