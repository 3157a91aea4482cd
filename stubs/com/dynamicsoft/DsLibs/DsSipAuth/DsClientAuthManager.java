// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipAuth;

public class DsClientAuthManager {
    private static volatile DsAnswerChallengeInterfaceFactory factory;

    private DsClientAuthManager() {
    }

    public static void init(DsAnswerChallengeInterfaceFactory f) {
        factory = f;
    }

    // stand-in glue: the transaction layer asks for the handler factory on each 401/407
    public static DsAnswerChallengeInterfaceFactory getFactory() {
        return factory;
    }
}
