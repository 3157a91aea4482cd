/*
 * Gathers the data a call needs from an incoming SIP INVITE, all at construction time: destination
 * and caller numbers, call and GUID identifiers, application and X-CallInfo data, probe and
 * session-ID headers, and redirect details from a Diversion header. The constructor runs the
 * extraction steps in a fixed order, because later steps read fields that earlier ones set. It
 * also fills a string map with every raw INVITE header plus derived call parameters for the voice
 * XML side. Afterwards most values are read through getters, though the header map can be replaced
 * and the global call id set once while still null.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitation;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInviteDialog;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipDiversionHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInviteMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNameAddress;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsURI;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.util.HashMap;
import java.util.Map;

public class InboundCallInfo {
	/**
	 * Header names looked up in the INVITE by name; each is created once and shared by all
	 * instances.
	 */
	private static final com.dynamicsoft.DsLibs.DsSipObject.DsByteString CVP_GUCID = new com.dynamicsoft.DsLibs.DsSipObject.DsByteString(
			"Cisco-Gucid");

	private static final com.dynamicsoft.DsLibs.DsSipObject.DsByteString APP_INFO = new com.dynamicsoft.DsLibs.DsSipObject.DsByteString(
			"App-Info");
	private static final com.dynamicsoft.DsLibs.DsSipObject.DsByteString HEADER_XCALLINFO = new com.dynamicsoft.DsLibs.DsSipObject.DsByteString(
			"X-CallInfo");
	private static final com.dynamicsoft.DsLibs.DsSipObject.DsByteString CCB_PROBE_HEADER = new com.dynamicsoft.DsLibs.DsSipObject.DsByteString(
			"X-Cisco-CCBProbe");
	private static final com.dynamicsoft.DsLibs.DsSipObject.DsByteString SESSION_ID = new com.dynamicsoft.DsLibs.DsSipObject.DsByteString(
			"Session-ID");
	/**
	 * Default for both session ids until a Session-ID header or the generator supplies a value;
	 * getRemoteId also falls back to it.
	 */
	public static final String NULL_UUID = "00000000000000000000000000000000";
	/**
	 * The Session-ID value is split on this, and only the part before the first occurrence is kept
	 * as the remote id.
	 */
	public static final String UUID_SEPERATOR = ";";

	/**
	 * validateGuid keeps an INVITE GUID only when it has exactly this many characters and no
	 * hyphen; otherwise it generates one.
	 */
	private static final int GUID_VALID_LENGTH = 32;

	// Vxml Application Server constants
	private static final String BACKUP = "BACKUP";
	/**
	 * Appended to the application host name to form the BACKUP entry in the header map.
	 */
	private static final String APPEND_BACKUP = "-backup";

	private final DsSipInvitation invitation;
	private final DsSipInviteDialog dialog;
	private final RemoteMediaTerminal rmt;
	private final DsSipInviteMessage invite;
	private final String destinationAddress;
	/**
	 * Both redirect fields stay null unless a Diversion header is present and is read without
	 * error.
	 */
	private String lastRedirectDN = null;
	private String lastRedirectAddress = null;
	/**
	 * Set only when the destination DN matches the test pattern checked in the constructor,
	 * otherwise null.
	 */
	private final String originalCalledDN;
	/**
	 * Flat string view of the call: every raw INVITE header first, then derived entries such as
	 * CALL_ANI and CALL_ID, which overwrite any raw header of the same name because they are put
	 * later.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String callerId;
	private String callerDN;
	private final String destinationDN;
	private final String callId;
	/**
	 * Value of the GUCID header, or UNKNOWN when it is absent or fails to parse; it is the first
	 * choice for CALL_ID.
	 */
	private final String ciscoGuicd;
	private final String ciscoGuid;
	/**
	 * Raw GUID header text, empty when absent; ciscoGuid above holds the checked or generated
	 * value.
	 */
	private final String ciscoOrigGuid;
	private String globalCallId;
	/**
	 * Raw App-Info header value; an empty string marks the call as VRU in addVxmlCallParams.
	 */
	private String appInfo = "";
	private ApplicationInfo appInfoData = null;
	private String ccbProbe = "";
	/**
	 * Filled near the end of construction; left null when the INVITE has no header list or body.
	 */
	private DsSipHeaderList sipheaderList = null;
	private DsMimeBody sipMimebody = null;

	public DsSipHeaderList getSipheaderList() {
		return sipheaderList;
	}

	public DsMimeBody getSipMimebody() {
		return sipMimebody;
	}

	private String xCallInfo = "";
	private XCallInfo callInfoData = null;
	private String gtdBody;
	private String uniqueId="";
	/**
	 * Kept in step with uniqueId by setUniqueId and used as a prefix for log lines.
	 */
	private String callIdentifierString = "";
	/**
	 * The remote id comes from the INVITE's Session-ID header; the local id is generated on each
	 * construction.
	 */
	private String remoteSessionId = NULL_UUID;
	private String localSessionId = NULL_UUID;
	/**
	 * Value stored under CALL_TYPE when the INVITE carried no App-Info.
	 */
	private String vruCall = "VRU";

	/**
	 * Extracts all call data eagerly. invitation and rmt must be non-null or NullPointerException
	 * is thrown, and parser exceptions from reading the To header or the GUID header reach the
	 * caller.
	 */
	public InboundCallInfo(final DsSipInvitation invitation, final DsSipInviteDialog dialog,
			final RemoteMediaTerminal rmt, final String uniqueId)
			throws DsSipParserException, DsSipParserListenerException {

		// Set first so that log lines written during extraction, such as in getRequestUriDn, carry
		// the call identifier.
		setUniqueId(uniqueId);

		if (invitation == null) {
			throw new NullPointerException("illegal null invitation");
		}
		this.invitation = invitation;

		this.dialog = dialog; // TODO what to do if null? Should be
								// instanceof DsSipInviteDialogUsingUPDATE?

		if (rmt == null) {
			throw new NullPointerException("illegal null rmt");
		}
		this.rmt = rmt;

		// extracting info from inviteRequest
		this.invite = invitation.getInvite();

		this.callId = invite.getCallId().toString();

		// May be null here, which leaves setGlobalCallId free to set it once later.
		this.globalCallId = rmt.getGlobalCallId();

		this.gtdBody = rmt.getGTDBody();

		final DsSipToHeader toHeader = invite.getToHeaderValidate();
		final DsURI toUri = toHeader.getURI();

		// The full To URI is kept as the address; the DN is chosen separately below.
		this.destinationAddress = toUri.toString();
		final String to = getInviteRequestDestDN(toUri);
		final String dn = getRequestUriDn();
		// The Request-URI user wins over the To user. For example, a Request-URI user of 5000 and
		// a To user of 6000 give 5000, while a non-SIP Request-URI or a blank user falls back to
		// the To value.
		this.destinationDN = selectDn(to, dn);
		if (destinationDN.matches("TestCallRedirectionForVb")) {
			this.originalCalledDN = destinationDN;
		} else {
			this.originalCalledDN = null;
		}
		// sets callerId and callerDN
		getInviteRequestCallerId();

		// callerId and callerDN stay null if reading the From header failed.
		Log.debug1(("CallerId=" + callerId + ";callerDN=" + callerDN));
		this.ciscoGuicd = getInviteRequestGuicd();

		this.ciscoOrigGuid = getInviteRequestGuid();

		this.ciscoGuid = validateGuid(ciscoOrigGuid);

		Log.debug1("Guid is :  " + ciscoGuid);

		// Order matters from here on: parsing fills appInfoData, ccbProbe and the session ids, the
		// raw headers go into the map, and addVxmlCallParams then reads ciscoGuid, callId, gtdBody
		// and appInfoData to add derived entries over them.
		parseApplicationInfo();
		parseCCBInfo();
		processSessionId();
		addAllHeaders();
		addVxmlCallParams();
		getAllHeaders(invitation);
		getMimeBody(invitation);

		DsSipDiversionHeader diversionHeader = null;

		try {

			// 19 is the Diversion header id
			diversionHeader = (DsSipDiversionHeader) invite.getHeaderValidate(19);
			// Without a Diversion header the constructor ends here, leaving both redirect fields
			// null; the header list and body were already captured above.
			if (diversionHeader == null) {
				return;

			}
			final DsURI diversionUri = diversionHeader.getURI();
			lastRedirectAddress = diversionUri.toString();
			// A SIP URL gives just its user part as the redirect DN, e.g. sip:4000@host gives
			// 4000; other URI schemes keep the whole URI text.
			if (diversionUri.isSipURL()) {
				final DsSipURL diversionUrl = (DsSipURL) diversionUri;
				final DsByteString tmp1 = diversionUrl.getUser();
				lastRedirectDN = (tmp1 != null) ? tmp1.toString() : null;
			} else {
				lastRedirectDN = diversionUri.toString();
			}
		} catch (Exception e) {
			// Any failure while reading the Diversion header is logged and swallowed, so a
			// malformed redirect does not stop construction.
			Log.log("STACK_ERROR", e);
		}

	}

	/**
	 * Stores the INVITE's header list for getSipheaderList; a null INVITE or list leaves the field
	 * as it was.
	 */
	private void getAllHeaders(final DsSipInvitation invitation) {

		final DsSipInviteMessage lclInvite = invitation.getInvite();
		if (lclInvite == null) {
			return;
		}
		final DsSipHeaderList sipHeaders = lclInvite.getHeaders();
		if (sipHeaders == null) {
			return;
		}
		this.sipheaderList = sipHeaders;
	}

	/**
	 * Stores the INVITE body for getSipMimebody; a null INVITE or body leaves the field as it was.
	 */
	private void getMimeBody(final DsSipInvitation invitation) {

		final DsSipInviteMessage lclInvite = invitation.getInvite();
		if (lclInvite == null) {
			return;
		}
		final DsMimeBody sipMimeBody = lclInvite.getMimeBody();
		if (sipMimeBody == null) {
			return;
		}
		this.sipMimebody = sipMimeBody;
	}

	/**
	 * The remote id is replaced only if the INVITE has a Session-ID header, but a fresh local id
	 * is generated every time this runs.
	 */
	private void processSessionId() {
		parseSessionId();
		localSessionId = GuidGenerator.getInstance().generateGuid();
	}

	/**
	 * Returns the argument when it is exactly 32 characters with no hyphen, otherwise a newly
	 * generated id. A 36-character hyphenated UUID is therefore replaced, and so is the empty
	 * string that a missing header yields. A null argument throws NullPointerException.
	 */
	public String validateGuid(final String tmpOrgGuid) {

		String localGuid = "";

		if (!(tmpOrgGuid.contains("-")) && (tmpOrgGuid.length() == GUID_VALID_LENGTH)) {

			localGuid = tmpOrgGuid;

			Log.debug1("Invite Guid : " + localGuid);
		}

		else {

			localGuid = GuidGenerator.getInstance().generateGuid();
			Log.debug1("Generated GUID : " + localGuid);

		}
		return (localGuid);

	}

	/**
	 * App-Info is parsed before X-CallInfo because the greeting flags found in X-CallInfo are
	 * copied into appInfoData, which parseAppInfoParams creates.
	 */
	private void parseApplicationInfo() {

		parseAppInfoParams();
		parseXCallInfoParams();
		if (callInfoData.isGreeting()) {
			// the greeting data comes in the X-CallInfo header, so copy it
			// to the appinfo for all the processing
			appInfoData.setGreetingEventData(callInfoData.isGreeting(), callInfoData.hasWaitForFacilityEvt());

		}

	}

	/**
	 * Returns the trimmed user part of the Request-URI, or null when the URI is not a SIP URL or
	 * the user is missing or blank, so that selectDn falls back to the To header.
	 */
	private String getRequestUriDn() {

		final DsSipInviteMessage invite = invitation.getInvite();
		final DsURI uri = invite.getURI();
		if (!uri.isSipURL()) {
			return null;
		}
		final DsSipURL url = (DsSipURL) uri;
		final DsByteString dsUser = url.getUser();
		String user = null;
		if (dsUser != null) {
			user = dsUser.toString().trim();
			if (user.length() == 0) {
				user = null;
			}
		}

		if (Log.isEnabled(Log.DEBUG1)) {
			Log.debug1(uniqueId + "SIP Processing SIP URL: user=" + user);
		}
		return user;
	}

	private String selectDn(final String to, final String dn) {
		if (dn == null) {
			return to;
		}
		return dn;
	}

	/**
	 * Stores the probe header's value, or an empty string when the header is absent or fails to
	 * parse; each call overwrites the previous value.
	 */
	public void parseCCBInfo() {
		// default value for ccbProbeHeader
		String ccbProbeHeader = "";
		try {
			if (invite.getHeaderValidate(CCB_PROBE_HEADER) != null) {
				ccbProbeHeader = invite.getHeaderValidate(CCB_PROBE_HEADER).getValue().toString();
			}

		} catch (final DsSipParserException e) {
			Log.debug1("ERROR:DsSipParserException  X-Cisco-CCBProbe field value from the INVITE request is missing.");

		} catch (final DsSipParserListenerException e) {
			Log.debug1("ERROR:DsSipParserListenerException  X-Cisco-CCBProbe field value from the INVITE request is missing.");
		}

		ccbProbe = ccbProbeHeader;

	}

	/**
	 * Replaces remoteSessionId only when a Session-ID header is present; parse errors are logged
	 * and leave the current value unchanged.
	 */
	public void parseSessionId() {
		try {

			if (invite.getHeaderValidate(SESSION_ID) != null) {
				final String sessionIdHeader = invite.getHeaderValidate(SESSION_ID).getValue().toString();
				remoteSessionId = getRemoteId(sessionIdHeader);

				Log.debug(("[CALLID=" + uniqueId + "] Remote session-ID=" + remoteSessionId));
			}

		} catch (final DsSipParserException e) {
			Log.debug1(
					"ERROR:DsSipParserException  Session-ID field value from the INVITE request is missing[1].");

		} catch (final DsSipParserListenerException e) {
			Log.debug1(
					"ERROR:DsSipParserListenerException  Session-ID field value from the INVITE request is missing[2].");
		}
	}

	/**
	 * Keeps the text before the first separator, e.g. "ab12;remote=cd34" gives "ab12". Null or
	 * empty input gives NULL_UUID.
	 */
	private String getRemoteId(final String sessionIdHeader) {
		String remoteId = NULL_UUID;
		if (sessionIdHeader == null || sessionIdHeader.equals("")) {
			Log.debug(("[CALLID=" + uniqueId + "] ERROR:Session-ID header is not present."));
			return remoteId;
		}
		String temp[] = sessionIdHeader.split(UUID_SEPERATOR);
		if (temp.length > 0) {
			remoteId = temp[0];
		}
		return remoteId;
	}

	/**
	 * The ApplicationInfo object is always created so that later code can read it, but parse is
	 * skipped for values of length zero or one.
	 */
	private void parseAppInfoParams() {

		this.appInfo = getInviteRequestAppInfo();
		appInfoData = new ApplicationInfo(this.appInfo);

		if (appInfo.length() > 1) {

			appInfoData.parse();
			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(callIdentifierString + appInfoData.toString());
			}
		}
	}

	/**
	 * Unlike App-Info, the X-CallInfo value is parsed even when it is empty.
	 */
	private void parseXCallInfoParams() {
		this.xCallInfo = getInviteRequestXCallInfo();
		callInfoData = new XCallInfo(xCallInfo);
		callInfoData.parse();
	}

	/**
	 * Returns the To URI's user for SIP URLs, or UNKNOWN when the user is missing, and the whole
	 * URI text otherwise; the instanceof check only adds a log line.
	 */
	private String getInviteRequestDestDN(final DsURI toUri) {
		String destDN;
		destDN = "UNKNOWN";

		if (!(toUri instanceof DsSipURL)) {

			Log.debug1(" The toUri is not the instance of DsSipURL, not set the destDN");

		}

		if (toUri.isSipURL()) {
			final DsSipURL toUrl = (DsSipURL) toUri;
			final DsByteString tmp = toUrl.getUser();
			destDN = (tmp != null) ? tmp.toString() : "UNKNOWN";
		} else {
			destDN = toUri.toString();
		}

		return destDN;
	}

	/**
	 * Sets callerId to the full From URI and callerDN to its user part; a SIP URL with no user
	 * gives UNKNOWN, and a non-SIP URI gives its URI string. The constructor ignores the return
	 * value.
	 */
	private String getInviteRequestCallerId() {

		String ani;

		ani = "UNKNOWN";

		try {
			final DsSipFromHeader from = invitation.getInvite().getFromHeaderValidate();
			final DsSipNameAddress nadd = from.getNameAddress();
			final DsURI uri = nadd.getURI();
			this.callerId = uri.toString();

			if (uri instanceof DsSipURL) {
				final DsByteString user = ((DsSipURL) uri).getUser();
				if (user != null) {
					ani = user.toString();
				}
			} else {
				ani = nadd.getURIString().toString();
			}
			this.callerDN = ani;
		}

		catch (final DsSipParserException e) {

			Log.debug1("ERROR: FROM hdr USER portion (calling-number ANI) is missing.", e);
		}

		catch (final DsSipParserListenerException e) {

			Log.debug1("ERROR: FROM hdr USER portion (calling-number ANI) is missing.", e);
		}

		return ani;
	}

	/**
	 * Returns the GUCID header value, or UNKNOWN when it is absent or fails to parse;
	 * getlocalCallId treats UNKNOWN like a missing value.
	 */
	private String getInviteRequestGuicd() {

		String guicd;

		guicd = "UNKNOWN";

		try {
			final DsSipHeader guicdHeader = invite.getHeaderValidate(CVP_GUCID);
			if (guicdHeader != null) {
				guicd = guicdHeader.getValue().toString();
			}

		} catch (final DsSipParserException e) {
			Log.debug1("ERROR: Cisco-Guicd field value from the INVITE request is missing.", e);

		} catch (final DsSipParserListenerException e) {

			Log.debug1("ERROR: Cisco-Guicd field value from the INVITE request is missing.", e);
		}

		return guicd;
	}

	/**
	 * Returns an empty string when the header is absent; parser errors are not caught here, so
	 * they abort the constructor.
	 */
	private String getInviteRequestGuid() throws DsSipParserException, DsSipParserListenerException {
		DsSipHeader cisco_guid_hdr = null;

		// 92 is the Cisco-Guid header id
		cisco_guid_hdr = invite.getHeaderValidate(92);
		String guid = "";

		if (cisco_guid_hdr != null) {
			guid = cisco_guid_hdr.getValue().toString();

		}
		return guid;
	}

	/**
	 * Get app info header value from the invite request
	 * 
	 * @return app info string
	 */
	private String getInviteRequestAppInfo() {

		// The empty default also serves as the marker for a call without App-Info.
		String appInfoValue = "";

		try {
			if (invite.getHeaderValidate(APP_INFO) != null) {

				appInfoValue = invite.getHeaderValidate(APP_INFO).getValue().toString();
			}
		} catch (final DsSipParserException e) {
			Log.debug1("ERROR: App-Info field value from the INVITE request is missing.", e);

		} catch (final DsSipParserListenerException e) {

			Log.debug1("ERROR: App-Info field value from the INVITE request is missing.", e);
		}

		return appInfoValue;

	}

	/**
	 * Returns the X-CallInfo value, or an empty string when the header is absent or fails to
	 * parse.
	 */
	private String getInviteRequestXCallInfo() {

		String xCallInfo = "";

		try {
			final DsSipHeader xCallInfoHeader = invite.getHeaderValidate(HEADER_XCALLINFO);
			if (xCallInfoHeader != null) {
				xCallInfo = xCallInfoHeader.getValue().toString();
			}

		} catch (final DsSipParserException e) {
			Log.debug1("ERROR: X-CallInfo field value from the INVITE request is missing.", e);

		} catch (final DsSipParserListenerException e) {
			Log.debug1("ERROR: X-CallInfo field value from the INVITE request is missing.", e);
		}

		return xCallInfo;
	}

	/**
	 * Adds the derived entries that the voice XML layer reads; it must run after ciscoGuid,
	 * callId, gtdBody and appInfoData are set.
	 */
	private void addVxmlCallParams() {
		headers.put("CALL_ANI", callerId);
		headers.put("CALL_DNIS", destinationDN);
		if (gtdBody != null && !gtdBody.isEmpty()) {
			headers.put("GTD_BODY", this.gtdBody);
			Log.debug1(callIdentifierString + "Received GTD Body\n[" + this.gtdBody + "\n");
		}
		// Writes CALL_ID before the CISCO_GUID entry; getlocalCallId holds the order of fallbacks.
		getlocalCallId();

		headers.put("CISCO_GUID", ciscoGuid);
		headers.put("CALL_LEGID", callId);
		// uuie data
		headers.put("CALL_UUI", "");
		headers.put("UNIQUE_ID", uniqueId);

		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug("appinfodata : " + appInfoData.toString() + "\n this.appInfo.length():" + appInfo.length());
		}

		if (appInfoData != null) {
			headers.put("SECUREDPORT", appInfoData.getVxmlSecuredPort());
			headers.put("PORT", appInfoData.getVxmlPort());
			headers.put("PRIMARY", appInfoData.getVxmlPrimaryHost());
			// BACKUP is present whenever appInfoData exists: empty, or the host name plus the
			// suffix, so host vxml1 becomes vxml1-backup.
			headers.put("BACKUP", ""); // set to empty by default
			final String hostName = appInfoData.getHostName();
			if (hostName != null && !hostName.isEmpty()) {
				headers.put("BACKUP", hostName + APPEND_BACKUP);
			}
			headers.put("APP_URI", appInfoData.getUrl());
		}

		// Only an empty App-Info marks a VRU call; a one-character value is left unparsed but is
		// not marked VRU.
		if (appInfo.length() == 0) {
			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug("setting callType VRU");
			}
			// this is the case where if there is no Appinfo it will be a
			// VRU
			// call
			headers.put("CALL_TYPE", vruCall);
		}
	}

	/**
	 * Returns the part of the Call-ID before the first @, e.g. abc123@host gives abc123, and the
	 * whole Call-ID when it has no @.
	 */
	private String getCallLegId() {

		final String[] lCallId = callId.split("@");
		String lclCallId = "";
		if (lCallId.length == 0) {
			lclCallId = callId;
		}

		if (lCallId.length > 0) {
			lclCallId = lCallId[0];
		}

		return lclCallId;
	}

	/**
	 * Picks CALL_ID by priority: a GUCID that is present and not UNKNOWN, then a non-empty
	 * ciscoGuid, then the local part of the Call-ID.
	 */
	private void getlocalCallId() {

		if (ciscoGuicd != null && !ciscoGuicd.isEmpty() && !ciscoGuicd.equalsIgnoreCase("UNKNOWN")) {

			headers.put("CALL_ID", ciscoGuicd);
			return;
		}

		if (ciscoGuid != null && !ciscoGuid.isEmpty()) {
			headers.put("CALL_ID", ciscoGuid);
			return;
		}
		final String lclCallId = getCallLegId();
		headers.put("CALL_ID", lclCallId);
	}

	/**
	 * Copies every INVITE header as a pair of strings; it runs before addVxmlCallParams so that
	 * derived keys replace raw headers of the same name.
	 */
	public void addAllHeaders() {
		final Map<DsByteString, DsByteString> invMap = invite.getHeadersMap();
		for (final Map.Entry<DsByteString, DsByteString> entry : invMap.entrySet()) {
			final String key = entry.getKey().toString();
			final String value = entry.getValue().toString();
			headers.put(key, value);
		}

	}

	public DsSipInviteMessage getInviteRequest() {
		return invite;
	}

	/**
	 * @return - the invite dialog received from ds. Could be null
	 */
	public DsSipInviteDialog getDialog() {
		return dialog;
	}

	/**
	 * @return guaranteed to be non-null
	 */
	public DsSipInvitation getInvitation() {
		return invitation;
	}

	public RemoteMediaTerminal getRemoteMediaTerminal() {
		return rmt;
	}

	/**
	 * Comes from the remote media terminal, not from the From header.
	 */
	public String getSourceDN() {
		final RemoteMediaTerminal rmt = getRemoteMediaTerminal();
		if (rmt != null) {
			return rmt.getDN();
		}
		return null;
	}

	public String getSourceAddress() {
		final RemoteMediaTerminal rmt = getRemoteMediaTerminal();
		if (rmt != null) {
			return rmt.getProtocolSpecificAddress();
		}
		return null;
	}

	public String getDestinationDN() {
		return destinationDN;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public String getCallId() {
		return callId;
	}

	public String getLastRedirectDN() {
		return lastRedirectDN;
	}

	String getLastRedirectAddress() {
		return lastRedirectAddress;
	}

	String getOriginalCalledDN() {
		return originalCalledDN;
	}

	/**
	 * @return the globalCallId if any
	 */
	String getGlobalCallId() {
		return globalCallId;
	}

	/**
	 * Wraps the id in a new byte string on each call; returns null when no global call id is
	 * known.
	 */
	DsByteString getGlobalCallIdAsDs() {
		if (globalCallId == null) {
			return null;
		}
		return new DsByteString(globalCallId);
	}

	/**
	 * Sets the globalCallId; it may only be set once.
	 * 
	 * @param globalCallId must be non-null
	 */
	void setGlobalCallId(final String globalCallId) {
		if (globalCallId == null) {
			throw new NullPointerException("illegal null globalCallId");
		}
		// A second set is refused even with the same value, including when the id came from the
		// media terminal at construction.
		if (this.globalCallId != null) {
			throw new SecurityException(
					"Can not set " + globalCallId + " because this.globalCallId = " + this.globalCallId);
		}
		this.globalCallId = globalCallId;
	}

	/**
	 * Returns the live map, so changes made by callers show up in toString and in later reads.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Replaces the map reference outright; the entries built during construction are not carried
	 * over.
	 */
	public void setHeaders(final Map<String, String> headers) {
		this.headers = headers;
	}

	public ApplicationInfo getAppInfo() {
		return appInfoData;
	}

	public String getCcbProbehdr() {
		return ccbProbe;
	}

	public String getRemoteSessionId() {
		return remoteSessionId;
	}

	public String getLocalSessionId() {
		return localSessionId;
	}

	@Override
	public String toString() {

		// Includes the whole header map, so the string can be long.
		return (new StringBuilder()//
				.append("SIP-InboundCallInfo: ")//
				.append("source=")//
				.append(getSourceDN())//
				.append(", (")//
				.append(getSourceAddress())//
				.append("), destination=")//
				.append(getDestinationDN())//
				.append(", (")//
				.append(getDestinationAddress())//
				.append("), callId=")//
				.append(getCallId())//
				.append(", gcId=")//
				.append(getGlobalCallId())//
				.append(", lastRedirectDN=")//
				.append(getLastRedirectDN())//
				.append(", (")//
				.append(getLastRedirectAddress())//
				.append(')')//
				.append(",SIPHeaders =")//
				.append(getHeaders().toString())//
				.toString());
	}

	/**
	 * Always throws, so a usable instance comes only from the public constructor.
	 */
	protected InboundCallInfo() {
		throw new IllegalStateException("invalid constructor");
	}

	/**
	 * This getter returns the formatted call identifier ("[CALLID=id] ") of the call.
	 */
	public String getUniqueId() {
		return callIdentifierString;
	}

	/* Setter to set uniqueId of the call */
	private void setUniqueId(String id) {
		this.uniqueId = id;
		// The bracketed form prefixes log lines, e.g. id 42 gives "[CALLID=42] ".
		this.callIdentifierString = "[CALLID=" + id + "] ";
	}

	/**
	 * This getter returns id of the call (without formatting unlike callIdentifierString).
	 */
	public String getCallUniqueId() {
		return uniqueId;
	}

}
