/*
 * Emulates disconnection of the connections left on an idle line once their calls have stopped
 * changing. The provider's scheduler runs the task. Each run checks that the line is still IDLE.
 * It then dispatches a synthetic CallConnectionDisconnectedEvent to every connection that is not
 * DISCONNECTED and whose call has been unchanged for at least CALL_IDLE_TIME. If any connection
 * was too recent, the task reschedules itself after timeout seconds.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.events.CallConnectionDisconnectedEvent;
import com.cisco.jasmin.events.LineEvent;
import com.cisco.jasmin.impl.ds.log.Log;

import java.util.concurrent.TimeUnit;

public class DisconnectConnectionFromIdleLineTask implements Runnable {

    /**
     * Minimum quiet period since the call's last modification, in milliseconds, unlike timeout,
     * which is in seconds.
     */
    private static final long           CALL_IDLE_TIME = 3500; //msec

    private static int                  currentId = 0;
    /**
     * Shared by all instances and synchronized so concurrently built tasks get distinct ids
     * starting at 1; the id is used only in toString.
     */
    private static synchronized int nextId() {
        return ++currentId;
    }
    private final int                   id = nextId();

    private final AbstractLine          line;
    /**
     * Kept as passed without copying; every element is dereferenced by execute and toString, so
     * none may be null.
     */
    private final ConnectionImpl[]      conns;
    private final int                   timeout;

    
    /**
     * Instances must always be built with a line, connections and a timeout.
     */
    protected DisconnectConnectionFromIdleLineTask() {
        throw new IllegalStateException("invalid constructor");
    }
    
    DisconnectConnectionFromIdleLineTask(AbstractLine line, ConnectionImpl[] conns, int timeout) {
        
        if (line == null) throw new NullPointerException("illegal null line");
        this.line = line;
        
        if (conns == null) throw new NullPointerException("illegal null conns");
        this.conns = conns;
        
        // The timeout is the reschedule delay in seconds; zero or a negative value is refused.
        if (timeout <= 0) throw new IllegalArgumentException("timeout=" + timeout);
        this.timeout = timeout;
    }
    //---------------------------------------------------------------------------------------------
    public void run() {

        try {
            String s = execute();
            if (s != null && Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + ' ' + s);
            }
        }
        catch (Exception e) {
            Log.log("DISCONNECT_CONNECTION_TASK_ERROR", new Object[] { this, e });
        }
    }
    //---------------------------------------------------------------------------------------------
    private String execute() {

        // If the line is no longer IDLE, the task ends without touching any connection and without
        // rescheduling.
        int state = line.stateEvent.getId();
        // only an idle line is handled
        if (state != LineEvent.EventId.IDLE) {
            return "exit, " + line + " state=" + LineEvent.EventId.toString(state);
        }
        
        // Set when at least one connection was skipped as too recent; one such connection is
        // enough to run the whole task again.
        boolean repeat = false;
        for (int i = 0; i < conns.length; i++) {
            ConnectionImpl conn = conns[i];
            // skip connections already in the invalid state
            if (conn.getState() != Connection.State.DISCONNECTED) {
                
                CallImpl call = conn.getCallImpl();
                // Example: a call last modified 1200 ms ago gives dt=1200 < 3500, so its
                // connection is skipped this round; at dt=4000 it is disconnected.
                long dt = System.currentTimeMillis() - call.getLastModifiedTimeMs(); 
                if (dt < CALL_IDLE_TIME) {
                    // Not enough time passed wait for another round
                    repeat = true;
                    continue;
                }

                // The cause and disconnect type are UNKNOWN and this task is the event source,
                // marking the event as emulated rather than signaled.
                CallConnectionDisconnectedEvent ccde =
                        new CallConnectionDisconnectedEvent(conn, CallConnectionDisconnectedEvent.Cause.UNKNOWN,
                                CallConnectionDisconnectedEvent.DisconnectType.UNKNOWN_DISCONNECT, this);

                if (Log.isEnabled(Log.DEBUG)) {
                    Log.debug(toString() + " ----- emulate----- " + ccde);
                }
                conn.dispatchEvent(ccde);
            }
        }               
        
        // The same instance, with the same id and connection array, is queued again.
        if (repeat) {
            //re-schedule
            line.getProviderImpl().schedule(this, timeout, TimeUnit.SECONDS);
            return "re-schedule after " + timeout + " sec.";
        }

        return "exit";
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public String toString() {

        // The 512-character capacity is only an initial size; each connection is written on its
        // own line.
        StringBuffer sb = new StringBuffer(512);
        sb.append("DisconnectConnectionFromIdleLineTask-").append(Integer.toString(id))
            .append(", ").append(line.toString()).append(", Conn=[");
        for (int i = 0; i < conns.length; i++) {
            sb.append(Log.LINE_SEPARATOR).append(conns[i].toString()).append(' ');
        }
        sb.append(']').append(Log.LINE_SEPARATOR);
        return sb.toString();
    }
    //---------------------------------------------------------------------------------------------
}
