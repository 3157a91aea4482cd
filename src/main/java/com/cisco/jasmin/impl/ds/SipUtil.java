package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoGcidHeader;
import com.cisco.jasmin.impl.ds.ltp.SipSessionId;
import com.cisco.jasmin.impl.util.HexUtil;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAllowHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequireHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipServerHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSessionExpiresHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSupportedHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipUserAgentHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipViaHeader;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

/**
 * Static helpers for building and inspecting SIP headers and messages; it cannot be instantiated.
 */
public final class SipUtil {

	public static final String STR_UAC = "uac";
	public static final String STR_REFRESHER = "refresher";
	public static final String STR_TIMER = "timer";
	public static final String ALLOW_VALUE = "INVITE, INFO, BYE, CANCEL, ACK, UPDATE";
	public static final String SEMICOLON = ";";
	public static final String EQUAL = "=";
	public static final String REMOTE = "remote";

	//Timer
	public static final DsByteString TIMER = new DsByteString(STR_TIMER);
	/**
	 * Produces ";refresher=uac", which is appended to a Session-Expires value that has no
	 * refresher.
	 */
	public static final DsByteString SESSION_EXPIRES_REFRESHER_UAC = new DsByteString(SEMICOLON+STR_REFRESHER+EQUAL+STR_UAC);

	private SipUtil() {

	}

	/**
	 * Generate the proxy address in the format <sip:host:port>.
	 *
	 * @param address non-null endpoint address with either a name[.domain]:port
	 * or userName@name[.domain]:port
	 * @param host host of proxy
	 * @param port port of proxy
	 * @return the generate proxy address in the format <sip:host:port>
	 */
	public static String verifyAddress(String address, String host, int port) {
		if (address == null) {
			throw new NullPointerException("illegal null address");
		}

		address = address.trim();
		if (address.length() == 0) {
			throw new IllegalArgumentException("illegal empty address");
		}

		// A value that starts with "<sip:" but lacks the closing ">" is not kept here. It falls
		// through to the later checks.
		if (address.startsWith("<sip:") && address.endsWith(">")) {
			return address;
		}

		if (address.startsWith("sip:")) {
			return '<' + address + '>';
		}

		if (host != null && port > 0) {
			String newAddress = "<sip:" + address + '@' + host + ':' + port + '>';

			if (Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("Convert " + address + " to " + newAddress);
			}

			return newAddress;
		}

		Log.log("PROXY_REQUIRED_TO_CONSTRUCT_SIP_ADDRESS", new Object[]{address});

		throw new IllegalArgumentException("Can not convert " + address
			+ " to SIP url, because proxy host=" + host
			+ ", port=" + port + " is not defined");
	}

	public static DsSipContactHeader createContactHeader(String url,
		DsSipTransportType transportType) throws DsSipParserException, DsSipParserListenerException {

		if (url == null) {
			throw new NullPointerException("illegal null url");
		}

		if (transportType == null) {
			throw new NullPointerException("illegal null transportType");
		}

		url = url.trim();

		String contact;

		if (url.startsWith("<sip:") && url.endsWith(">")) {
			contact = url;
		} else if (url.startsWith("sip:")) {
			contact = '<' + url + '>';
		} else {
			throw new IllegalArgumentException("Invalid SIP url " + url);
		}

		DsSipContactHeader contactHeader = new DsSipContactHeader(contact.getBytes());
		DsSipURL sipUrl = (DsSipURL) contactHeader.getNameAddress().getURI();

		sipUrl.setTransportParam(transportType.getAsInt());

		return contactHeader;
	}

	/**
	 * Adds common headers to the SIP message: the Allow header, a User-Agent
	 * (request) or Server (response) header if userAgent is not null, and the
	 * GCID header if gcId is not null.
	 *
	 * @param message
	 * @param gcId
	 * @param userAgent
	 */
	public static void addCommonHeaders(DsSipMessage message, String gcId, String userAgent)
		throws DsSipParserException, DsSipParserListenerException {

		if (message == null) {
			throw new NullPointerException("illegal null message");
		}

		DsSipAllowHeader allowHeader = new DsSipAllowHeader(ALLOW_VALUE.getBytes());
		message.addHeader(allowHeader);

		// add header with userAgent
		if (userAgent != null) {
			DsSipHeaderInterface agentHeader;

			if (message.isRequest()) {
				agentHeader = new DsSipUserAgentHeader(userAgent.getBytes());
			} else {
				agentHeader = new DsSipServerHeader(userAgent.getBytes());
			}

			message.addHeader(agentHeader);
		}

		// add header with gcId
		if (gcId != null) {
			SipCiscoGcidHeader gcIdHeader = new SipCiscoGcidHeader(gcId.getBytes());
			message.addHeader(gcIdHeader);
		}
	}

	// add SipSessionId header, if sessionId is not null
	public static void addAdditionalHeaders(DsSipMessage message, String sessionId) {
		if (sessionId != null) {
			SipSessionId sidHeader = new SipSessionId(sessionId.getBytes());
			message.addHeader(sidHeader);
		}
	}

	/**
	 * Test if the request has the Via header.If not, add the Via header.
	 *
	 * @param request
	 * @param localHost name or ip address associated with local host
	 * @param localPort port where local SIP server listens
	 */
	public static void testViaHeader(DsSipRequest request, String localHost, int localPort, DsSipTransportType transportType) {

		if (request == null) {
			throw new NullPointerException("illegal null request");
		}

		if (localHost == null) {
			throw new NullPointerException("illegal null localHost");
		}

		if (localPort <= 0) {
			throw new IllegalArgumentException("illegal localPort=" + localPort);
		}

		if (transportType == null) {
			throw new NullPointerException("illegal null transportType");
		}

		// An existing Via is left untouched. Stack errors are only logged, so the caller cannot
		// tell whether a Via was added.
		try {
			DsSipViaHeader viaHeader = request.getViaHeaderValidate();

			if (viaHeader == null) {
				viaHeader = new DsSipViaHeader(new DsByteString(localHost), localPort, transportType);
				request.addHeader(viaHeader, false, false);
			}
		} catch (RuntimeException re) {
			Log.log("STACK_ERROR", new Object[]{re});
		} catch (Exception e) {
			Log.log("STACK_ERROR", new Object[]{e});
		}
	}

	/**
	 * Send a response with the given code to NOTIFY, unless the stack
	 * responds to notifications itself.
	 */
	public static void sendResponseToNotify(DsSipSubscriber subscriber,
		DsSipServerTransaction notifyTxn, int responseCode) {

		// The subscriber is read outside the try, so a null subscriber throws. A null transaction
		// is only logged.
		if (subscriber.getRespondToNotifications()) {
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("200 response to NOTIFY sent by stack.");
			}
		} else {
			try {
				DsSipNotifyMessage notify = (DsSipNotifyMessage) notifyTxn.getRequest();

				DsSipResponse response = subscriber.createResponse(responseCode, notify);

				if (Log.isEnabled(Log.DEBUG2)) {
					Log.debug2("send response to NOTIFY " + Log.LINE_SEPARATOR + response);
				}

				notifyTxn.sendResponse(response);
			} catch (RuntimeException re) {
				Log.log("STACK_ERROR", new Object[]{re});
			} catch (Exception e) {
				Log.log("STACK_ERROR", new Object[]{e});
			}
		}
	}

	/**
	 * Prepare SIP message for logging, which means mixing statndard
	 * SIP message format with Hex dump. This is usefull when some invisible
	 * symbols are placed somewhere in message, then hex dump will identify
	 * what exactly symbol is there.
	 *
	 * @param message
	 * @return SIP messsage which can be logged
	 */
	public static String toPrintableString(DsSipMessage message) {

		if (message == null) {
			throw new NullPointerException("illegal null message");
		}

		String tmp = message.toString();

		StringBuffer sb = new StringBuffer(512);

		sb.append(Log.LINE_SEPARATOR);

		for (int i = 0, len = tmp.length(); i < len; i++) {
			char c = tmp.charAt(i);

			// Printable ASCII plus CR (13) and LF (10) are kept. Every other char, such as a tab,
			// is written as a hex byte inside angle brackets.
			if ((c >= 32 && c < 127) || c == 13 || c == 10) {
				sb.append(c);
			} else {
				sb.append('<');
				HexUtil.appendHexByte(sb, c);
				sb.append('>');
			}
		}

		return sb.toString();
	}

	/**
	 * Gets the Contact header value.
	 * @param request
	 * @return null if request contact header is null else return the toString value of contact header.
	 */
	public static String getContactHeader(DsSipRequest request){
		if(null == request) {
			if(Log.isEnabled(Log.DEBUG2)){
				Log.debug2("Request is null");
			}
			// A null request, a missing header and a parser error all return null. Callers cannot
			// tell these cases apart.
			return null;
		}        
		String inputaddress = null;
		try {
			DsSipContactHeader contactHeader = request.getContactHeaderValidate();
			if(null != contactHeader){
				inputaddress = contactHeader.toString();
			}
		} catch (DsSipParserException e) {
			if(Log.isEnabled(Log.DEBUG2)){
				Log.debug2("Got DsSipParserException in getRemoteAddress ");
			}
			return null;
		} catch (DsSipParserListenerException e) {
			if(Log.isEnabled(Log.DEBUG2)){
				Log.debug2("Got DsSipParserListenerException in getRemoteAddress ");
			}
			return null;
		}

		return inputaddress;
	}
        
	/**
	 * Swaps local and remote UUID.
	 * 
	 * @param sessionId session id in the form local;remote=remoteId
	 * @return the swapped session id, or an empty string if it can not be parsed
	 */
	public static String swapUuid(String sessionId){
		String newSessionId = "";
		if(sessionId == null){
			return newSessionId;
		}
		String[] tempOne = sessionId.split(SEMICOLON);
		if(tempOne.length != 2){
			return newSessionId;
		}
		String localSessionId = tempOne[0];
		String[] tempTwo = tempOne[1].split(EQUAL);
		if(tempTwo.length != 2){
			return newSessionId;
		}
		String remoteSessionId = tempTwo[1];
		
		if((localSessionId != null) && (remoteSessionId != null)){
			newSessionId = remoteSessionId + SEMICOLON +
                                        REMOTE + EQUAL + localSessionId;
		}else{
			return newSessionId;
		}
		return newSessionId;
	}        

	/**
	 * Gets the remoteAddress value from contact header.
	 * @param request
	 * @return null if request contact header is null else return the remote IP address.
	 */
	public static String getRemoteAddress(DsSipRequest request){
		String inputaddress = null;
		String remoteaddress = null;
		inputaddress  = getContactHeader(request);
		if(null == inputaddress){
			if(Log.isEnabled(Log.DEBUG2)){
				Log.debug2("Contact header is null ");
			}
			return null;
		}
		if(Log.isEnabled(Log.DEBUG2)){
			Log.debug1("Contact "+" is "+inputaddress);
		}
		/*need to extract the IP value from the address contact*/
		int indexStart = inputaddress.indexOf('@');

		if (indexStart < 0) {
			indexStart = inputaddress.indexOf("sip:");
			if (indexStart <0) {
				if(Log.isEnabled(Log.DEBUG2)) {
					Log.debug1("Could not get ip from Contact");
				}
				return null;
			}
			/* sip: length */
			indexStart = indexStart + 3;
		}
		// The host ends at the port, a parameter, the closing bracket or the line end.
		inputaddress = inputaddress.substring(indexStart+1).split("[;>\\s]", 2)[0];

		int  indexend = inputaddress.indexOf(':');
		// A colon at position 0 is treated as no port, and the whole remainder is returned.
		if(indexend >0){
			remoteaddress = inputaddress.substring(0, indexend);
		}else{
			remoteaddress = inputaddress;
		}

		if(Log.isEnabled(Log.DEBUG2)){
			Log.debug1("setIpFromAddress IP "+" address "+" is "+remoteaddress);
		}
		return remoteaddress;
	}
        
	/**
	 * Add session Expiry timer header in the 200 ok response
	 *
	 * @param request Invite request
	 * @param response response the headers are added to
	 */
	public static void addSessionExpiresHeader(DsSipRequest request,DsSipMessage response) throws DsSipParserException,
		DsSipParserListenerException{

		// Nothing is done for a null response. When the response is not null, the request must not
		// be null.
		if(response != null){
			DsSipSessionExpiresHeader sessionExpires = (DsSipSessionExpiresHeader) request.getHeaderValidate(64);
			DsSipHeaderList supportedHeader = request.getHeadersValidate(59);
			boolean isUACRole = false;
			// Both Supported and Session-Expires must be present in the INVITE. Otherwise the
			// response gets no timer headers.
			if(supportedHeader == null || sessionExpires == null){
                                Log.debug("Session Expires Timer header not present in the invite");
                                return;
			}
			// This is a substring test on the whole header list, so any value containing "timer"
			// matches.
			if(supportedHeader.toString().contains(STR_TIMER)){
				if(Log.isEnabled(Log.DEBUG))
					Log.debug3("Setting timer Supported header ");

				DsSipSupportedHeader timer = new DsSipSupportedHeader(TIMER);
				response.addHeader(timer);
				// A refresher the caller chose is copied as is. Any "uac" text anywhere in the
				// header counts as the UAC role.
				if (sessionExpires.toString().contains(STR_REFRESHER)) {
					response.addHeader(sessionExpires);
					if (sessionExpires.toString().contains(STR_UAC)) {
						isUACRole = true;
					}
				} else {
					Log.debug3(" Adding refresher role uac");
					// Example: "1800" becomes "1800;refresher=uac", and Require: timer is then
					// added.
					DsSipSessionExpiresHeader resSEHeader = new DsSipSessionExpiresHeader(sessionExpires.getValue().append(SESSION_EXPIRES_REFRESHER_UAC));
					response.addHeader(resSEHeader);
					isUACRole = true;
				}
				if (isUACRole) {
					DsSipRequireHeader requireHeader = new DsSipRequireHeader(TIMER);
					response.addHeader(requireHeader);
				}

			}
		}
	}
        
}
