package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;

/**
 * Answer SIP 401 (Unauthorized) and 407 (Proxy Authentication Requested)
 * challenges with this class. Transport ties callid with this class instance.
 */
public class DsAnswerChallengeImpl implements DsAnswerChallengeInterface {

    // stack callback up to this many times for each challenge on same connection
    private static final int MAX_AUTHENTICATION_ATTEMPTS = 2;

    // must create with LTP, user and password
    private DsAnswerChallengeImpl()
    {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Constructor.
     * @param ltp owning local terminator point, 
     * cannot be null.
     * @param user string, used for authentication, 
     * cannot be null.
     * @param password string, used for authentication, 
     * cannot be null.
     */
    DsAnswerChallengeImpl( LocalTerminationPointImpl ltp, String user, String password )
    {
        if( ltp == null )
        {
            throw new NullPointerException( "illegal null ltp" );
        }
        this.ltp = ltp;

        if( user == null )
        {
            throw new NullPointerException( "illegal null user" );
        }
        this.user = user;

        if( password == null )
        {
            throw new NullPointerException( "illegal null password" );
        }
        this.password = password;

        String id = ltp.getCallId();
        if( id != null ) { // call-id may not be assigned yet
            // Registered under the call-id; DisconnectedState removes it from the provider by the
            // same id.
            ltp.getProvider().addAnswerChallenge( new DsByteString(id), this );
        }
    }

    /**
     * Respond to challenge with credentials built out of the user/password.
     */
    @Override
    public synchronized DsSipCredentialsInfo answerChallenge( DsSipChallengeInfo challenge, DsSipRequest request )
    {
        // Synchronized so concurrent challenges share one attempt count; the back-off sleep holds
        // the lock.
        DsByteString callId = request.getCallId();

        if( Log.isEnabled( Log.DEBUG ) ) {
            Log.debug(
                " Authentication Required for "+ltp+" : "+
                request.getMethod()+' '+request.getFromHeader()+", "+
                callId+", "+request.getCSeqNumber()+')'+
                ", failedAuthenticationAttempts="+failedAuthenticationAttempts );
        }

        // back off a little longer on each repeated attempt
        if( failedAuthenticationAttempts != 0 ) {
            try {
                // Back-off grows with the count: the second call waits 100 ms and the third waits
                // 200 ms. An interrupt only shortens the wait.
                Thread.sleep( 100 * failedAuthenticationAttempts );
            }
            catch( InterruptedException e ) {
            }
        }
        // Every call is counted, so with a limit of 2 the third challenge on this instance is
        // refused.
        ++failedAuthenticationAttempts;

        if( failedAuthenticationAttempts > MAX_AUTHENTICATION_ATTEMPTS ) {
            String msg = "failedAuthenticationAttempts="+failedAuthenticationAttempts;
            Log.log( "AUTHENTICATION_ERROR",
                new Object[] { request.getMethod(), ltp, msg } );
            // Giving up returns null and removes the registration by the request's call-id, not
            // the LTP's.
            clear( request.getCallId() );
            return null;
        }

        return challenge.getCredentialsInfo( new DsByteString(user), new DsByteString(password) );
    }

    /*
     * Remove this answer-challenge from the provider.
     */
    private void clear( DsByteString callId ) {
        ltp.getProvider().removeAnswerChallenge( callId );
    }

    // owning local terminator point
    private final LocalTerminationPointImpl ltp;
    // user name
    private final String user;
    // password for the user name
    private final String password;
    // failed authentication attempts
    private int failedAuthenticationAttempts = 0;
}
