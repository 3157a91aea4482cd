/*
 * Sends SIP OPTIONS requests from one shared handler instance and receives their transaction
 * results. Callers first set the local host, port and transport type through the setters, then
 * call sendOptions. sendOptions builds the request from those fields plus the target host and
 * port, and hands it to the stack's transaction manager with this object as the callback.
 * Responses arrive later through the callback methods, and only the final one is logged.
 */
package com.cisco.jasmin.impl.ds;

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
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 
 * SIP Option Handler
 * 
 * 
 */
public class SipRaiMessageHandler implements DsSipClientTransactionInterface {

	/**
	 * The one instance handed out by getInstance; the setter values live on it, so they apply to
	 * every caller.
	 */
	private static SipRaiMessageHandler sipRaiMessageHandler = null;

	private static final String SIP = "sip";
	private static final int TO_PORT = 5060;
	private static final String COLON = ":";

	private static final String LESS_THAN_SYMBOL = "<";
	private static final String GREATER_THAN_SYMBOL = ">";
	/**
	 * Transport code applied as the transport parameter on both the Contact URI and the request
	 * URI; it stays 0 until setTransportType is called.
	 */
	private int transportType;
	private int localPort;
	private String localHost;

	private SipRaiMessageHandler() {

	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized SipRaiMessageHandler getInstance() {
		if (sipRaiMessageHandler == null) {
			sipRaiMessageHandler = new SipRaiMessageHandler();
		}
		return sipRaiMessageHandler;
	}

	/**
	 * Send sip options
	 * 
	 * @param serverName host the OPTIONS request is sent to
	 * @param remotePort port the OPTIONS request is sent to
	 * @return true if the client transaction was started, false on error
	 */
	public boolean sendOptions(String serverName, int remotePort) {

		try {

			// Create To String
			DsByteString toString  = new DsByteString(SIP + COLON + serverName + COLON + remotePort);

			// Create To header
			DsSipToHeader toHdr = new DsSipToHeader(toString );

			//Create contact  String 
			DsByteString contactStr = new DsByteString(SIP+COLON+localHost+COLON+localPort);
			DsSipContactHeader contactHdr = new DsSipContactHeader(contactStr);

			DsSipURL conatctUrl = (DsSipURL) contactHdr.getNameAddress().getURI();
			conatctUrl.setTransportParam(transportType);

			DsSipURL url = new com.dynamicsoft.DsLibs.DsSipObject.DsSipURL(toString );
			url.setTransportParam(transportType);

			//Create From DsSipNameAddress 
			DsSipNameAddress asna = new DsSipNameAddress();
			DsByteString dbs = new DsByteString(LESS_THAN_SYMBOL + contactStr + GREATER_THAN_SYMBOL);
			asna.setDisplayName(dbs);

			//Create From Header
			DsSipFromHeader fromHdr = new DsSipFromHeader(asna);

			//Create  Call ID
			DsByteString callId = new DsByteString(DsSipCallIdHeader.reGenerate());


			// Create Sip Message 
			DsSipOptionsMessage message = new DsSipOptionsMessage(fromHdr,toHdr,contactHdr,callId,1L, null,null);  
			// Without this the message would have no request URI carrying the transport parameter
			// set above.
			message.setURI(url);
			// Send out options message
			DsSipTransactionManager transactionManager = DsSipTransactionManager.getTransactionManager();      
			// The call returns once the client transaction starts; the outcome is delivered later
			// through finalResponse, provisionalResponse, timeOut or icmpError.
			transactionManager.startClientTransaction(message, this, null);

		} catch (DsSipParserException e) {
			// Each caught failure is logged only at DEBUG2 and turned into false; runtime
			// exceptions are not caught and reach the caller.
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("SipRaiMessageHandler DsSip Parser Exception", e);
			}
			return false;
		} catch (DsSipParserListenerException e) {
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("SipRaiMessageHandler DsSip Parser Listener Exception", e);
			}
			return false;
		} catch (DsException e) {
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("SipRaiMessageHandler DS Exception", e);
			}
			return false;
		} catch (IOException e) {
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("SipRaiMessageHandler IO Exception", e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Gives the text form of the local host's address, or null when the local host name cannot be
	 * resolved.
	 */
	private static String getIpAddress() {
		try {
			InetAddress IP = InetAddress.getLocalHost();
			return IP.getHostAddress();
		} catch (UnknownHostException e) {
			if(Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("Unknown Host Exception", e);
			}
			return null;
		}
	}

	@Override
	public void finalResponse(DsSipClientTransaction dsSipClientTransaction,
			DsSipResponse dsSipResponse) {
		// The response is only logged; the result is not passed on to any caller.
		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(" STATUS CODE  :: " + dsSipResponse.getStatusCode());
		}

	}

	@Override
	public void icmpError(DsSipClientTransaction transaction) {
	}

	@Override
	public void provisionalResponse(DsSipClientTransaction transaction,
			DsSipResponse response) {

	}

	@Override
	public void timeOut(DsSipClientTransaction transaction) {

	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

}
