/*
 * Sends one SIP OPTIONS request for a SipPingEntry and receives that transaction's events through
 * DsSipClientTransactionInterface. sendOptions builds a request addressed to sip:server:port with
 * a Contact of sip:localHost:localPort, both carrying the transport parameter. It hands the
 * request to the transaction manager with this object as listener. A 2xx final response marks the
 * entry SUCCESS, and any other final response, a timeout or an ICMP error marks it FAIL. Each of
 * these outcomes then notifies and clears the entry's callbacks while holding the entry's monitor.
 */
package com.cisco.jasmin.mrcp.ping;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallIdHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNameAddress;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipOptionsMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsUtil.DsException;

import java.io.IOException;

public class SipPingMessageImpl implements DsSipClientTransactionInterface {
    
    private SipPingEntry mEntry; 
    
    private static final String SIP = "sip" ;
    private static final String COLON = ":" ;
    private static final String LESS_THAN_SYMBOL = "<"; 
    private static final String GREATER_THAN_SYMBOL = ">";
    
    public SipPingMessageImpl(SipPingEntry  entry) {
        this.mEntry = entry ;
    }
    
    /**
     * Returns true once the transaction has been started, before any response arrives. A parser,
     * Ds or I/O failure is logged at DEBUG2 and gives false, which leaves the entry's state
     * untouched for SipPingHandler.
     */
    public boolean sendOptions(String serverName, int remotePort,
            int transportType, String localHost, int localPort) {
        try {
            // Example: server "host1" and port 5060 give "sip:host1:5060", which is used both for
            // the To header and for the request URI.
            DsByteString toStr = new DsByteString(SIP + COLON + serverName + COLON
                    + remotePort);
            DsSipToHeader toHdr = new DsSipToHeader(toStr);
            DsByteString contactStr = new DsByteString(SIP + COLON + localHost
                    + COLON + localPort);
            DsSipContactHeader contactHdr = new DsSipContactHeader(contactStr);
            DsSipURL contactUrl = (DsSipURL) contactHdr.getNameAddress().getURI();
            contactUrl.setTransportParam(transportType);
            DsSipURL url = new DsSipURL(toStr);
            url.setTransportParam(transportType);
            DsSipNameAddress asna = new DsSipNameAddress();
            // The From display name is the Contact address wrapped in angle brackets, for example
            // "<sip:host2:5070>".
            DsByteString dbs = new DsByteString(LESS_THAN_SYMBOL
                    + contactStr + GREATER_THAN_SYMBOL);
            asna.setDisplayName(dbs);
            DsSipFromHeader fromHdr = new DsSipFromHeader(asna);
            DsByteString callId = new DsByteString(DsSipCallIdHeader
                    .reGenerate());

            DsSipOptionsMessage message = new DsSipOptionsMessage(fromHdr, toHdr,
                    contactHdr, callId, 1, null, null);
            message.setURI(url);
            DsSipTransactionManager transactionManager = DsSipTransactionManager
                    .getTransactionManager();
            // Transaction events for this request are delivered to this object's
            // provisionalResponse, finalResponse, timeOut and icmpError methods.
            transactionManager.startClientTransaction(message, this, null);
            return true;
        } catch (DsSipParserException e) {
            if(Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("SipPingMessageImpl DsSip Parser Exception", e);
            }
        } catch (DsSipParserListenerException e) {
            if(Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("SipPingMessageImpl DsSip Parser Listener Exception",
                        e);
            }
        } catch (DsException e) {
            if(Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("SipPingMessageImpl DS Exception", e);
            }
        } catch(IOException e) {
            if(Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("SipPingMessageImpl IO Exception", e);
            }	
        }
        return false;
    }

    /**
     * This only logs; the entry stays PENDING until a final response, timeout or ICMP error
     * arrives.
     */
    public void provisionalResponse(DsSipClientTransaction clientTransaction,
            DsSipResponse response) {
    	if(Log.isEnabled(Log.DEBUG)) {
    		Log.debug("provisionalResponse Should never get this code for options " + response.getStatusCode());
    	}
    }

    public void finalResponse(DsSipClientTransaction clientTransaction,
            DsSipResponse response) {  
    	if(Log.isEnabled(Log.DEBUG1)) {
    		Log.debug(" Options Response  :: " + response.getStatusCode()) ;

    	}
    	// Locking the entry, as SipPingHandler.sendOptions does, means any callback queued while
    	// the entry was PENDING is in the list that this update notifies.
    	synchronized (mEntry) {
    	    boolean isSuccess = false;
    		int code = response.getStatusCode();
    		String reasonString = "";
            // Example: 200 or 204 gives SUCCESS with "SUCCESS CODE 200"; 300, 404 or 503 gives
            // FAIL with a reason such as "FAILURE CODE 404".
            if (200 <= code && code < 300) {
               isSuccess = true;
               mEntry.setState(SipPingEntry.SUCCESS);
               reasonString = SipPingEntry.SUCCESS_CODE_STRING + code;
            } else {
               isSuccess = false;
               mEntry.setState(SipPingEntry.FAIL);
               reasonString = SipPingEntry.FAILURE_CODE_STRING + code;
            }
            if(Log.isEnabled(Log.DEBUG2)) {
               Log.debug(" State is " + mEntry.getState());
            }
            mEntry.notifyListeners(isSuccess,reasonString);
        }   
    }

    public void timeOut(DsSipClientTransaction clientTransaction) {
    	if(Log.isEnabled(Log.DEBUG)) {
    		Log.debug("Ping Options Timed out");
    	}
        handleFailureResponse(SipPingEntry.OPTIONS_TIMEOUT_STRING);
    }

    public void icmpError(DsSipClientTransaction clientTransaction) {
    	if(Log.isEnabled(Log.DEBUG)) {
    		Log.debug("Ping Options Got ICMP Error");
    	}
        handleFailureResponse(SipPingEntry.ICMP_ERROR_STRING);
    }
    
    /**
     * Shared by timeOut and icmpError, which differ only in the reason string passed to the
     * callbacks.
     */
    private void handleFailureResponse(String reasonString) {
    	synchronized (mEntry) {
    		boolean isSuccess = false;
    		mEntry.setState(SipPingEntry.FAIL);
    		mEntry.notifyListeners(isSuccess,reasonString);            
        }   	
    }
}
