/*
 * Callbacks through which Registration reports success, rejection, authentication failure and
 * timeout.
 */
package com.cisco.jasmin.impl.ds;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

public interface RegistrationListener {
    void onSuccess(DsSipResponse response);

    void onFailure(Object response);

    void onAuthenticationFailure();

    void onTimeout();
}
