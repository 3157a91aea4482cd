// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipAuth;

public interface DsAnswerChallengeInterfaceFactory {
    DsAnswerChallengeInterface getInstanceForACall();
}
