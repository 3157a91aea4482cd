package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.ReasonCode;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipRequestInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAllowHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipReasonHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.io.IOException;

/**
 * The Class GenMessageHandler implements DSSipRequestInterface methods and handles messages like 
 * OPTIONS and UPDATE.
 * 
 */
public class GenMessageHandler implements DsSipRequestInterface {

    /**
     * Not used by the handlers in this class, which build their Allow headers from local literals
     * listing OPTIONS instead of NOTIFY.
     */
    public static final String ALLOW_VALUE_FOR_OPTIONS  = "INVITE, INFO, BYE, CANCEL, ACK, NOTIFY, UPDATE";
    public static final String REQUIRE_VALUE                   = "X-cisco-rai";
    public static final String REQUIRE_KEY                      = "Require";
    private boolean            isShutdown                                 = false;
    /**
     * Static, so the in-service flag is shared by every handler instance, unlike isShutdown, which
     * is per instance.
     */
    private static boolean isEngineInservice = false;
    /**
     * Returns the current engine in-service state.
     * true : means _EngineInService is set.
     * false : means _EngineInService is not set.
     */
    public static boolean getEngineInServiceState() {
        return isEngineInservice;
    }

    public static void setEngineInservice(boolean state) {
        isEngineInservice = state;
    }

    /**
     * Request.
     * 
     * @param transaction 
     *            the transaction
     */
    @Override
    public void request(DsSipServerTransaction transaction) {
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug("Generic Message received");
        }
        // A null transaction is ignored without sending any response.
        if (transaction == null)// invalid condition, should not happen.
        {
            return;
        }
        DsSipRequest request = transaction.getRequest();
        DsByteString method = request.getMethod();
        // Only OPTIONS and UPDATE get 200 or 503; any other method is answered with 405.
        if (method.equals(DsSipConstants.BS_OPTIONS)) {
            handleOptionsRequest(transaction);
        }
        else if (method.equals(DsSipConstants.BS_UPDATE)) {
            handleUpdateRequest(transaction);
        }
        else
		{
            handleUnknownRequest(transaction);
        }
    }

    /**
     * Handle OPTIONS request.
     * 
     * @param transaction 
     *            the transaction
     */
    public void handleOptionsRequest(DsSipServerTransaction transaction) {
        DsSipRequest request = transaction.getRequest();
        int respCode = 200;
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug("handleOptionsRequest isShutdown:" + isShutdown);
        }
        if (isShutdown) {
            // The Allow header is still attached when the answer is 503.
            respCode = 503; // send 503 for option request if isShutdown is set to true   
        }
        DsSipResponse response = new DsSipResponse(respCode, request, null, null);
        // add Allow header to response
        String allowed = "INVITE, INFO, BYE, CANCEL, ACK, OPTIONS, UPDATE"; // Supported methods
        try {
            DsSipAllowHeader allowHeader = new DsSipAllowHeader(allowed.getBytes());
            response.addHeader(allowHeader);
            // Send failures are only logged at debug level; no retry is made and the caller is not
            // told.
            transaction.sendResponse(response);
        } catch (java.io.IOException e) {
            Log.debug(" IO Exception Recieved while sending OPTIONS response, msg=", e);
        } catch (DsException e) {
            Log.debug(" Exception Recieved while sending OPTIONS response, msg=", e);
        }
    }

    /**
     * Handle UPDATE request.
     * 
     * @param transaction
     *            the transaction
     */
    public void handleUpdateRequest(DsSipServerTransaction transaction) {
        DsSipRequest request = transaction.getRequest();
        int respCode = 200;
        if (isShutdown) {
            // send 503 if isShutdown is set to true 
            respCode = 503;
        }
        DsSipResponse response = new DsSipResponse(respCode, request, null, null);
        // add Allow header to response
        String allowed = "INVITE, INFO, BYE, CANCEL, ACK, OPTIONS, UPDATE"; // Supported methods
        try {
            DsSipAllowHeader allowHeader = new DsSipAllowHeader(allowed.getBytes());
            response.addHeader(allowHeader);
            // Unlike OPTIONS, the UPDATE response also goes through
            // SipUtil.addSessionExpiresHeader with the request before sending.
            SipUtil.addSessionExpiresHeader(request, response);
            transaction.sendResponse(response);
        } catch (java.io.IOException e) {
            Log.debug(" IO Exception Recieved while sending UPDATE response, msg=", e);
        } catch (DsException e) {
            Log.debug(" Exception Recieved while sending UPDATE response, msg=", e);
        }
    }

    /**
     * checks whether request is SIP-RAI aware.
     * 
     * @param request
     *            the request
     * @return true, if is sip rai request
     */
    private boolean isSipRaiRequest(DsSipRequest request) {
        DsByteString header = new DsByteString(REQUIRE_KEY);
        DsSipHeaderInterface dsri = request.getHeader(header);
        if (dsri == null) {
            return false;
        }
        DsByteString dbs = dsri.getValue();
        if (dbs == null) {
            return false;
        }
        // The whole Require value must equal "X-cisco-rai", ignoring case; a value listing several
        // option tags does not match.
        return dbs.toString().equalsIgnoreCase(REQUIRE_VALUE);
    }

    /**
     * send error response if unsupported method recieved.
     * 
     * @param transaction
     *            the transaction
     */
    public void handleUnknownRequest(DsSipServerTransaction transaction) {
        DsSipRequest request = transaction.getRequest();
        String reason = null;
        // 405 is the SIP Method Not Allowed response.
        DsSipResponse response = new DsSipResponse(405, request, null, null);
        reason = "Q.850;cause=" + ReasonCode.CC_UNIMPLEMENTED_METHOD;
        DsSipReasonHeader reasonHeader = null;
        try {
            // set Reason header in the response
            reasonHeader = new DsSipReasonHeader(new DsByteString(reason));
        } catch (DsSipParserException e) {
            Log.debug(" DsSipParserException Recieved while sending error resp for UNKNOWN method, msg=", e);
        } catch (DsSipParserListenerException e) {
            Log.debug(" DsSipParserListenerException Recieved while sending error resp for UNKNOWN method, msg=", e);
        }
        // If the Reason text fails to parse, the 405 is still sent, just without a Reason header.
        if (null != reasonHeader) {
            response.addHeader(reasonHeader);
        }
        try {
            // A 405 must list the methods that are allowed.
            response.addHeader(new DsSipAllowHeader("INVITE, INFO, BYE, CANCEL, ACK, OPTIONS, UPDATE".getBytes()));
            transaction.sendResponse(response);
        } catch (java.io.IOException e) {
            Log.debug(" IO Exception Recieved while sending error resp for UNKNOWN method, msg=", e);
        } catch (DsException e) {
            Log.debug(" Exception Recieved while sending error resp for UNKNOWN method, msg=", e);
        }
    }

    /**
     * Sets the shutdown flag; while set, OPTIONS and UPDATE are answered with 503.
     * 
     * @param flag
     */
    public void setShutdown(boolean flag) {
        // Affects only this instance; OPTIONS and UPDATE answers switch between 200 and 503 from
        // the next request on.
        isShutdown = flag;
    }
}
