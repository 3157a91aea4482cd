// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipAuth;

import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;

public interface DsAnswerChallengeInterface {
    DsSipCredentialsInfo answerChallenge(DsSipChallengeInfo challenge, DsSipRequest request);
}
