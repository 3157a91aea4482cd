package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.CallConnectionEvent;
import com.cisco.jasmin.events.CallConnectionFailedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.impl.ds.AbstractMediaTerminal;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCancelMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

import java.util.Map;

/**
 * When entering this state, the LTP closes the LTPs media filter.
 * Resources such as the answer-challenge are also noted and cleaned up.
 */
class DisconnectedState extends AbstractState {

    /**
     * Private constructor to preclude use of the default constructor.
     */
    private DisconnectedState()
    {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Constructor. Set the event which causes the disconnect.
     * @param ltp owning local terminator point,
     * cannot be null.
     * @param event disconnect event to be sent to the CRM, 
     * cannot be null.
     */
    DisconnectedState( LocalTerminationPointImpl ltp,
        CallConnectionDisconnectedEvent event )
    {
        // The code passed to super is the one activate() compares with ltp.getState(), so both
        // constructors and that check must use the same value.
        super( ltp, LocalTerminationPointImpl.State.DISCONNECTED );
        if( event == null )
        {
            throw new NullPointerException("illegal null event");
        }
        this.event = event;
    }

    /**
     * Constructor. Set the event which causes the disconnect.
     * @param ltp owning local terminator point,
     * cannot be null.
     * @param event disconnect event to be sent to the CRM, 
     * cannot be null.
     */
    DisconnectedState( LocalTerminationPointImpl ltp,
        CallConnectionFailedEvent event )
    {
        super( ltp, LocalTerminationPointImpl.State.DISCONNECTED );
        if( event == null )
        {
            throw new NullPointerException("illegal null event");
        }
        this.event = event;
    }

    /**
     * Activate this state.
     */
    @Override
    void activate()
    {
        synchronized( ltp )
        {
            // The state is checked and set under the ltp lock, so a second activation returns here
            // and does not close the filter, post stop events or dispatch the event a second time.
            if( ltp.getState() == LocalTerminationPointImpl.State.DISCONNECTED ) {
                if( Log.isEnabled(Log.DEBUG1) ) {
                    Log.debug1( ltp.getUniqueId()+ltp.toString()+" is already in "+toString() );
                }
                return;
            }
            // Only the check and the state change are guarded; all cleanup below runs outside the
            // lock.
            ltp.setState(this);
        }

        // Release (close) the media filter so that its resources can be reclaimed.
        MediaFilter mf = ltp.getMediaFilter();
        if( mf != null ) {
            mf.close();
        }

        // Discard the answer-challenge resource.
        String id = ltp.getCallId();
        // Without a call-id there is no key to remove the answer-challenge by, so the call's id is
        // left alone as well.
        if( id != null ) {
            ltp.getProvider().removeAnswerChallenge( new DsByteString(id) );
            ltp.getConnectionImpl().getCallImpl().clearId();
        }

        if( Log.isEnabled(Log.DEBUG1) ) {
            Log.debug1( ltp.getUniqueId()+" Stopping media ##### "+ltp.toString()+" ##### "+
                        ltp.getConnectionImpl().getAbstractMediaTerminal()+" ##### "+
                        ltp.getRemoteMediaTerminal() );
        }
        // notify media user
        postStopMediaEvent( ltp.getConnectionImpl().getAbstractMediaTerminal() );
        // The remote media terminal gets its own stop event only when it is bound to this LTP; a
        // terminal bound to another LTP is skipped and only logged.
        if( ltp.getRemoteMediaTerminal().getLocalTerminationPointImpl() == ltp ) {
            postStopMediaEvent( ltp.getRemoteMediaTerminal() );
        }
        else {
            if( Log.isEnabled(Log.DEBUG2) ) {
                Log.debug2( ltp.getUniqueId()+ltp.toString()+" - do NOT post StopMediaEvent, " +
                    "because rmt.ltp=" + ltp.getRemoteMediaTerminal().getLocalTerminationPointImpl() );
            }
        }

        // notify listeners about disconnected event
        ltp.dispatchEvent( event );

        // This runs after the disconnected event is dispatched, so the logged duration covers the
        // whole call.
        printCallTerminationData();

        // cancel/terminate subscription for DTMF events
        if( ltp.dtmfSubscribeDialog != null ) {
            // A subscription without a subscriber is left as is.
            DsSipSubscriber dtmfSubscriber = ltp.dtmfSubscribeDialog.getSubscriber();
            if( dtmfSubscriber != null ) {
                // Refresh is cancelled before terminate, so no refresh goes out for a subscription
                // that is being ended.
                dtmfSubscriber.cancelRefresh();
                try {
                    dtmfSubscriber.terminate();
                }
                catch( DsSipDialogException e ) {
                    // A terminate failure is only logged; activation still finishes normally.
                    Log.log( "LTP_STACK_ERROR", new Object[]{ltp, e} );
                }
            }
        }
    }

    /**
     * Print call termination data, such as duration of call.
     */
    private void printCallTerminationData() {
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.getCallDuration() );
        }
    }

    /**
     * Post MediaStoppedEvent to media user.
     * @param amt media terminal to be given to event,
     * may be null.
     */
    private void postStopMediaEvent( AbstractMediaTerminal amt ) {
        // No event is sent for a null terminal or one whose media never started, so a terminal
        // only sees a stop after a start.
        if( amt == null || amt.isMediaStarted() == false ) {
            if( Log.isEnabled(Log.DEBUG2) ) {
                Log.debug2( amt+" - media was not stared." );
            }
            return;
        }
        // The flag is true only when getDisconnectingParty() returns 2.
        boolean isRemoteDisconnect = 
            LocalTerminationPointImpl.REMOTE_DISCONNECT == ltp.getDisconnectingParty();
        MediaStoppedEvent mse = new MediaStoppedEvent( amt, event, isRemoteDisconnect );
        amt.notifyAll( mse );
    }
    
    /**
     * Log that disconnect is ignored, since the ConnectionState 
     * is already disconnected.
     */
    @Override
    void disconnect( int cause, int code, Map<String, String> appData )
        throws IllegalStateException {
        // In this state a disconnect only logs; it never throws and changes nothing.
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.toString()+" ignore disconnect"+
                ", cause="+cause+" ,code="+code );
        }
    }

    /**
     * Log that processTerminated is ignored.
     */
    @Override
    void processTerminated( DsSipInviteDialog dialog )
    {
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.toString()+" ignore processTerminated()" );
        }
    }

    /**
     *  Log that processCanceled is ignored.
     */
    @Override
    void processCanceled( DsSipCancelMessage cancel )
    {
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.toString()+" ignore processCanceled() "
                + Log.LINE_SEPARATOR + cancel );
        }
    }

    /** 
     *  Log that processNotify is ignored.
     */
    @Override
    int processNotify( DsSipNotifyMessage notifyRequest, DsSipSubscriber subscriber ) {
        // The NOTIFY is only logged, but 200 (OK) is still returned as the response code.
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.toString()+" ignore processNotify "
                + Log.LINE_SEPARATOR + notifyRequest );
        }
        // respond 200 OK by default
        return 200;
    }

    /**
     * Log that the processRejected() is being ignored.
     */
    @Override
    void processRejected( DsSipResponse response)
    {
        if( Log.isEnabled(Log.DEBUG) ) {
            Log.debug( ltp.getUniqueId()+ltp.toString()+" ignore processRejected() "+response );
        }
    }

    /** Event causing the state transiton into Disconnected */
    private final CallConnectionEvent event;
}
