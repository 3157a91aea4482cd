package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;

import java.util.Map;

/**
 * Starting state with code 1000. connect leads to ContactingState and accept to AlertedState,
 * while disconnect and reject send a reject and then call setDisconnected.
 */
class IdleState extends AbstractState {

    /**
     * Private constructor to preclude use of the default constructor.
     */
    private IdleState()
    {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Constructor.
     * @param ltp owning local terminator point, 
     * cannot be null.
     */
    IdleState( LocalTerminationPointImpl ltp )
    {
        super( ltp, LocalTerminationPointImpl.State.IDLE );
    }

    /**
     * Do nothing when entering this state.
     */
    @Override
    void activate()
        throws IllegalStateException
    {
    }

    /**
     * Transition into ContactingState.
     */
    @Override
    void connect( String address )
        throws IllegalStateException
    {
        // Only the address is checked; the other connect variants also leave sdp and the other
        // bodies unchecked.
        if( address == null ) {
            throw new NullPointerException("illegal null address");
        }
        ContactingState state = new ContactingState( ltp, address );
        state.activate();
    }

    /**
     * Transition into ContactingState with the given SDP and destination port.
     */
    @Override
    void connect( String address, String sdp, int destPort )
        throws IllegalStateException
    {
        if( address == null ) {
            throw new NullPointerException("illegal null address");
        }
        ContactingState state = new ContactingState( ltp, address, sdp, destPort );
        state.activate();
    }

    /**
     * Connect with the provided SessionXML body, SessionDecription
     * and destination port.
     */
    @Override
    void connect( String address, String sdpBody, int destPort,
        String sessionxmlBody )
        throws IllegalStateException
    {
        if( address == null ) {
            throw new NullPointerException("illegal null address");
        }
        ContactingState state = new ContactingState(
            ltp, address, sdpBody, sessionxmlBody, destPort );
        state.activate();
    }

    /**
     * Transition into AlertedState.
     */
    @Override
    void accept()
        throws IllegalStateException
    {
        AlertedState state = new AlertedState( ltp );
        state.activate();
    }

    /**
     * Transition into DisconnectedState.
     * Reject the call and disconnect the LTP. 
     */
    @Override
    void disconnect( int cause, int code, Map<String, String> appData )
        throws IllegalStateException
    {
        // Not yet created the dialog, so just reject.
        sendReject( Connection.RejectReasonCode.TEMPORARILY_UNAVAILABLE, code );
        // The response is always 480 (Temporarily Unavailable), whatever the cause. The cause
        // appears only in the reason text and as the disconnect cause.
        setDisconnected( "local disconnect, cause="+cause, cause,
                    null, LocalTerminationPointImpl.LOCAL_DISCONNECT, appData );
    }

    /**
     * Transition into DisconnectedState.
     * Reject the call and disconnect the LTP.
     */
    @Override
    void reject( int rejectCause, int code )
        throws IllegalStateException
    {
        // Not yet created the dialog, so just reject.
        sendReject( rejectCause, code );
        // Unlike disconnect, the caller's reject cause is also the response code sent, and no
        // application data is passed on.
        setDisconnected( "local reject, reason="+rejectCause, rejectCause,
                    null, LocalTerminationPointImpl.LOCAL_DISCONNECT, null );
    }

    /**
     * Perform redirect operation.
     */
    @Override
    void redirect( String address )
        throws IllegalStateException
    {
        redirectImpl( address );
    }
}
