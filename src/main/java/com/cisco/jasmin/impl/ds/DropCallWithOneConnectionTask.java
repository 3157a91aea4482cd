/*
 * Emulates a call drop for a call left with at most one connection once it has been idle long
 * enough. On each scheduled run, the task exits if the call is INVALID or has more than one
 * connection. If the call was modified within CALL_IDLE_TIME, it reschedules itself after timeout
 * seconds. Otherwise it hands a synthetic CallDroppedEvent to the call.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.impl.ds.log.Log;

import java.util.concurrent.TimeUnit;

public class DropCallWithOneConnectionTask implements Runnable {

    /**
     * Quiet period in milliseconds; the reschedule delay, timeout, is in seconds.
     */
    private static final long           CALL_IDLE_TIME = 3500; //msec

    private static int                  currentId = 0;
    private static synchronized int nextId() {
        return ++currentId;
    }
    private final int                   id = nextId();

    private final CallImpl              call;
    private final int                   timeout;

    
    protected DropCallWithOneConnectionTask() {
        throw new IllegalStateException("invalid constructor");
    }
    
    /**
     * A null call or a timeout of zero or below is rejected.
     */
    DropCallWithOneConnectionTask(CallImpl call, int timeout) {
        
        if (call == null) throw new NullPointerException("illegal null call");
        this.call = call;
        
        if (timeout <= 0) throw new IllegalArgumentException("timeout=" + timeout);
        this.timeout = timeout;
    }
    //---------------------------------------------------------------------------------------------
    public void run() {

        // Exceptions from execute are logged instead of reaching the scheduler thread; a null
        // result means the drop was emulated and already logged.
        try {
            String s = execute();
            if (s != null && Log.isEnabled(Log.DEBUG1)) {
                Log.debug1(toString() + ' ' + s);
            }
        }
        catch (Exception e) {
            Log.log("DROP_CALL_TASK_ERROR", new Object[] { this, e });
        }
    }
    //---------------------------------------------------------------------------------------------
    private String execute() {

        final int state = call.getState();
        if (state == Call.State.INVALID) {
            return "exit, call.state==INVALID";
        }

        final ConnectionImpl[] conns = call.getConnectionsImpl();
        // A null array or one with zero or one connection falls through; two or more ends the task
        // without rescheduling.
        if (conns != null && conns.length > 1) {
            return "exit, conns.length=" + conns.length;
        }
        
        // Example: dt=2000 is under 3500 ms, so the task runs again after timeout seconds and
        // rechecks the state and connection count.
        long dt = System.currentTimeMillis() - call.getLastModifiedTimeMs(); 
        if (dt < CALL_IDLE_TIME) {
            // Not enough time passed wait for another round
            call.getProviderImpl().schedule(this, timeout, TimeUnit.SECONDS);
            return " dt=" + dt + ", re-schedule after " + timeout + " sec.";
        }
        
        CallDroppedEvent cde = new CallDroppedEvent(call, CallDroppedEvent.Cause.UNKNOWN, this);
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1(toString() + " ----- emulate ----- " + cde);
        }
        // The event has cause UNKNOWN and this task as its source.
        call.processCallDroppedEvent(cde);
        return null;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return "DropCallWithOneConnectionTask-" + id + ", " + call.toString();
    }
    //---------------------------------------------------------------------------------------------
}
