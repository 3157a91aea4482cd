package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.log.Log;

import java.util.Map;

/**
 * Dummy signaling controller.
 *
 */
public class DummySignalingController extends AbstractSignalingController implements SignalingController {
    //---------------------------------------------------------------------------------------------
    protected DummySignalingController() {
        
        // Blocks construction without a provider and DN.
        throw new IllegalStateException("invalid constructor");
    }

    DummySignalingController(ProviderImpl provider, String dn) {

        // toString and getShortInfo read the inherited id and dn set up here.
        super(provider, dn); 
    }
    //---------------------------------------------------------------------------------------------
    //----------------------------SignalingController methods--------------------------------------
    /**
     * Accept an alerting (ALERTING/IDLE) connection.
     * @throws IllegalStateException if the connection is not in an ALERTING / IDLE state
     */
    public void accept() throws IllegalStateException {
        // Every call-control operation in this controller logs and throws
        // UnsupportedOperationException. None changes connection state, so the documented
        // IllegalStateException conditions are never checked.
        throwUnsupportedOperationException();
    }

    /**
     * Reject an alerting (ALERTING/IDLE) connection.
     * <p><table border=1 cellspacing=0>
     * <tr><td>SessionTermination.ST_REASON_UNKNOWN</td><td></td></tr>
     * <tr><td>SessionTermination.ST_REASON_BUSY</td><td></td></tr>
     * <tr><td>SessionTermination.ST_REASON_TEMPORARILY_NOT_AVAILABLE</td><td></td></tr>
     * <tr><td>SessionTermination.ST_REASON_MOVED_TEMPORARILY</td><td></td></tr>
     * <tr><td>SessionTermination.ST_REASON_MOVED_PERMANENTLY</td><td></td></tr>
     * <tr><td>SessionTermination.ST_REASON_USE_PROXY</td><td></td></tr>
     * </table>
     * @param reason One of the SessionTermination.ST_REASON_* values defined in this interface.
     * @param code Reason code
     * @throws IllegalStateException if the connection is not in an ALERTING / IDLE 
     *          state, or if the <code>reason</code> is invalid.  
     */
    public void reject(int reason, int code) throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Redirects the call. This method applies only to ALERTING/IDLE state connections.
     * @param address Address of redirection
     * @throws IllegalStateException if the connection is not in an ALERTING state
     */
    public void redirect(String address) throws IllegalStateException {
        throwUnsupportedOperationException();
    }

      /**
     * Answer the connection and send the media description
     * to remote side.
     * @throws IllegalStateException If the connection state is not ALERTING/IDLE.
     */
    public void answer() throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Hold the connection.
     * @throws IllegalStateException If the connection state is not CONNECTED.
     */
    public void hold() throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Activate connection.
     * <p>
     * The following call states are returned by the <code>Call.getState()</code> method 
     * after the <code>unhold()</code> method is invoked:<br>
     * <code>CallEvent.CALL_STATE_ACTIVE</code> as a result of invoking the  
     * <code>unhold(...)</code>.<br>
     * 
     * @throws IllegalStateException is thrown if the connection cound not be activated.
     */
    public void unhold() throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Close call.
     * For a call with 2 connections this will
     * terminate both connections.
     * @param cause Cause. Applications may use ErrorEvent cause constants defined in this document.
     * @param code Reason code.
     */
    public void disconnect(int cause, int code) throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Close call.
     * For a call with 2 connections this will
     * terminate both connections.
     * @param cause Cause. Applications may use ErrorEvent cause constants defined in this document.
     * @param code Reason code.
     * @param applicationData application data to be display on agent's phone
     */
    public void disconnect(int cause, int code, Map<String, String> applicationData ) throws IllegalStateException {
        throwUnsupportedOperationException();
    }

    /**
     * Transfer this connection to the given connection's corresponding
     * signalling controller. 
     * @param transferTargetAddress The address of the party to whom the call will be transfered.
     * @param transferType
     * @param permitCallForwarding
     * @param map
     * @throws IllegalStateException if the local connection isn't in the <code>CONNECTED</code> state.
     */
    public void transfer(String transferTargetAddress,
            int transferType, boolean permitCallForwarding,
            Map<String, String> map) throws IllegalStateException {
       throwUnsupportedOperationException();
    }

    /**
     * Terminates any outstanding request to
     * transfer a connection.
     * @throws IllegalStateException 
     */
    public void cancelTransfer() throws IllegalStateException {
       throwUnsupportedOperationException();
    }

    /**
     * Unlike the other operations, sendInfo does nothing and throws nothing, so the info string is
     * discarded.
     */
    @Override
    public void sendInfo(String info) throws IllegalStateException {
    }

    
    
    //---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Format is provider name, "-Dummy-SC-", id, '-', dn, then ": " so it can prefix log text.
        return provider.getName() + "-Dummy-SC-" + id + '-' + dn + ": ";
    }

    public boolean isLocal() {
        // Always reports a non-local controller.
        return false;
    }
    
    @Override
    public String getShortInfo() {
        // Shorter tag without the provider name or DN.
        return "Dummy-SC-" + id;
    }
    //---------------------------------------------------------------------------------------------
    private void throwUnsupportedOperationException() {
        // Expects an attached connection. getConnectionImpl() and its call are dereferenced while
        // building the log message, so with no connection a NullPointerException would replace the
        // intended exception.
        Log.log("UnsupportedOperationException " + toString() + Log.LINE_SEPARATOR + getConnectionImpl()
                + Log.LINE_SEPARATOR + getConnectionImpl().getCall());
        throw new UnsupportedOperationException(toString() + " method not supported");
    }
    //---------------------------------------------------------------------------------------------
}
