// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsRegistration;

import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/** Callbacks for the REGISTERs a DsSipRegistration sends. */
public interface DsSipRegistrationInterface {
    /** Every final response (a 401/407 only when the challenge was not answered). */
    void onFinalResponse(DsSipClientTransaction transaction, DsSipResponse response);

    /** No final response, or the REGISTER could not be sent (transaction null when an auto refresh failed to start). */
    void onTimeOut(DsSipClientTransaction transaction);
}
