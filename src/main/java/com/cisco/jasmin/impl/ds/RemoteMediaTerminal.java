package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.LocalTerminationPointImpl;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoGcidHeader;
import com.cisco.jasmin.security.CryptoUtils;
import com.cisco.jasmin.security.RandomKeyGenerator;
import com.cisco.jasmin.security.SipCrypto;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpAttribute;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpAttributeField;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpConnectionField;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMediaDescription;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsgException;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpRtpAttribute;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeContentManager;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeEntity;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeUnparsedBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsURI;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RemoteMediaTerminal extends DummyMediaTerminal implements MediaTerminal {
	public static final DsByteString GTD_TYPE = new DsByteString("application/gtd");
	public static final DsByteString NSS_TYPE = new DsByteString("application/nss");
	
	/*
	 * the protocol specific address,
	 * e.g. the SIP address of the remote terminal
	 */
	protected String address = null;
	protected String remoteaddress = null;
	/* the SIP call id of the media message */
	protected String callId = null;
	/* optional, global call id */
	protected String globalCallId = null;
	/* the SIP message that construct this remote media terminal */
	private DsSipMessage mediaMessage = null;
	/* indicates that only send flag is involved */
	private boolean sendOnly = false;
	/* indicates that only recv flag is involved */
	private boolean recvOnly = false;
	
	/**
	 * For local media terminal, 
	 * remote media terminal might relate to a local termination point
	 */
	private LocalTerminationPointImpl ltp = null;						

	protected String gtdBody = null;

	private String uniqueId = "";
	
	private String callIdentifierString = "";
	
	List<SipCrypto> cryptoSuitesList = null;
	
	public static final String NET_TYPE = "IN";
	public static final String ADDRESS_TYPE = "IP4";
	
	
	/**
	 * disable default constructor
	 * @throws IllegalStateException
	 */
	protected RemoteMediaTerminal() {
		throw new IllegalStateException("invalid constructor");
	}	//protected RemoteMediaTerminal()
	
	/**
	 * @param provider The Provider of the media terminal
	 */
	public RemoteMediaTerminal(ProviderImpl provider) {
		super(provider, Type.REMOTE);
	}	//public RemoteMediaTerminal(ProviderImpl provider)

	/**
	 * @param provider The Provider of the media terminal
	 * @param dn the directory number
	 */
	RemoteMediaTerminal(ProviderImpl provider, String dn) {
		super(provider, Type.REMOTE);

		if (dn == null) {
			throw new NullPointerException("illegal null dn");
		}	//if

		this.dn = dn;
	}	//RemoteMediaTerminal(ProviderImpl provider, String dn)
	
	/**
	 * Get detailed string description of the media terminal
	 * @return detailed description string
	 */
	public String getDetailedString() {
		return super.getDetailedString() + " (" + address + ')';
	}	//getDetailedString()
	
	/**
	 * Get the SIP message that contains media information
	 * @return the SIP message that contains media information
	 */
	DsSipMessage getMediaMessage() {
		return mediaMessage;
	}	//getMediaMessage()
	
	/**
	 * Update the remote media terminal with the SIP request,
	 * usually carrying the SDP body
	 * @param request the SIP request
	 * @throws DsSipParserException when fail to parse SIP message
	 * @throws DsSdpMsgException when fail to construct SDP message
	 */
	public void update(DsSipRequest request)
	throws DsSipParserException, DsSipParserListenerException, DsSdpMsgException, IOException{
		
		if (request == null) {
			throw new NullPointerException("illegal null request");
		}	//if

		// Everything clear() resets must be refilled from this request. The steps run in this
		// order because processCallId reads mediaMessage. processCryptoKeys also runs last because
		// it depends on isEarlyOffer, isSecureMediaTransport and isAES, which processBody sets.
		clear();
		mediaMessage = request;
		
		processCallId(); //populate callId
		DsSipHeader gcIdHeader = request.getHeaderValidate(SipCiscoGcidHeader.sToken);
		if (gcIdHeader != null) {
			globalCallId = gcIdHeader.getValue().toString();
		}
		DsSipFromHeader fromHeader = request.getFromHeaderValidate();
		processHeader(fromHeader);
		processBody(request);
		updateRemoteContact(request);
		processCryptoKeys();
	}	//update(DsSipRequest request)
	
	
	/**
	 * Extracts out and sets the crypto keys to local and remote media terminals
	 */
	public void processCryptoKeys() {
		boolean setTXCryptoFlag = false;
		
		// isEarlyOffer is true only when processBody found an SDP body. In that case tx keys are
		// set only for a secure transport with an AES suite from the remote side. Without an SDP
		// body, the provider's SRTP setting alone decides.
		if(this.isEarlyOffer) {
			if (Log.isEnabled(Log.DEBUG1)) Log.debug1("RemoteMediaTerminal:processCryptoKeys this.isEarlyOffer :: " +this.isEarlyOffer);
			
			if(this.isSecureMediaTransport && this.isAES) {
				setTXCryptoFlag = true;
			} else {
				setTXCryptoFlag = false;
			}
		} else if(provider.isSRTP()) {
			setTXCryptoFlag = true;
		}
		if (Log.isEnabled(Log.DEBUG1)) Log.debug1("RemoteMediaTerminal:processCryptoKeys setTXCryptoFlag :: " +setTXCryptoFlag);
		
		if(setTXCryptoFlag) {
			this.generateTXCryptoKeys();
			this.updateLmtDtmfPayloadAndCryptoKeys();
		} else {
			// Without tx keys, the rx keys of both directions are dropped as well.
			this.txHashKey = null;
			this.txMasterKey = null;
			this.txSaltKey = null;
			
			this.rxHashKey = null;
			this.rxMasterKey = null;
			this.rxSaltKey = null;
		}
	}
	
	
	/**
	 * Generates the local crypto keys for protecting the media 
	 */
	private void generateTXCryptoKeys() {
		// New keys are generated only when this terminal has no tx key and the LMT has none
		// either. If the LMT already has a key, its keys are reused. If this terminal already
		// holds a tx key and the LMT has none, the existing keys are kept.
		if(this.txHashKey == null && this.getLmtRxKey() == null) {
			RandomKeyGenerator keyGenerator = provider.getRandomKeyGenerator();
			this.txMasterKey = keyGenerator.generateMasterKey();
			this.txSaltKey = keyGenerator.generateSaltKey();
			this.txHashKey = RandomKeyGenerator.generateHashKey(this.txMasterKey, this.txSaltKey);
		}
		else if( this.getLmtRxKey() != null) {
			this.setRmtTXCryptoKeys();
		}
		if (Log.isEnabled(Log.DEBUG1)) Log.debug1("RemoteMediaTerminal:setCryptoKeys HashKey Generated :: " +(this.txHashKey != null));
	}
	
	/**
	 * Copies the existing crypto keys from the LMT to RMT
	 */
	private void setRmtTXCryptoKeys() {
		if(this.ltp != null && this.txHashKey == null) {
			// The cast assumes the connection's media terminal is a LocalMediaTerminal. Copying
			// happens only when this terminal has no tx key yet.
			LocalMediaTerminal lmt = (LocalMediaTerminal)this.ltp.getConnectionImpl().getMediaTerminal();
			this.txHashKey = lmt.txHashKey;
			this.txMasterKey = lmt.txMasterKey;
			this.txSaltKey = lmt.txSaltKey;
			
			this.rxHashKey = lmt.rxHashKey;
			this.rxMasterKey = lmt.rxMasterKey;
			this.rxSaltKey = lmt.rxSaltKey;
		}
	}
	
	/**
	 * <p>
	 * Updates the LMT with the RX DTMF payload type determined in the RMT.
	 * <p> 
	 * Update the LMT with the keys generated in this RMT.
	 */
	private void updateLmtDtmfPayloadAndCryptoKeys() {
		if(this.ltp != null) {
			LocalMediaTerminal lmt = (LocalMediaTerminal)this.ltp.getConnectionImpl().getMediaTerminal();
			lmt.setDTMFPayloadType(this.dtmfPayloadType);
			lmt.setCryptoKeys(this.rxHashKey, this.rxMasterKey, this.rxSaltKey, 
					this.txHashKey, this.txMasterKey, this.txSaltKey);
		}
	}
	
	/**
	 * Return the tx hash key from LMT
	 * @return the key as String, null if there is no LMT or it has no key yet
	 */
	private String getLmtRxKey() {
		if(this.ltp != null) {
			LocalMediaTerminal lmt = (LocalMediaTerminal)this.ltp.getConnectionImpl().getMediaTerminal();
			return lmt.getTxHashKey();
		}
		return null;
	}
	/**
	 * Update the remote media terminal with the SIP response,
	 * usually carrying the SDP body
	 * @param response the SIP response
	 * @throws DsSipParserException when fail to parse SIP message
	 * @throws DsSdpMsgException when fail to construct SDP message
	 */
	public void update(DsSipResponse response)
	throws DsSipParserException, DsSipParserListenerException, DsSdpMsgException, IOException{

		if (response == null) {
			throw new NullPointerException("illegal null response");
		}	//if

		// Unlike the request variant, this neither updates the remote contact nor processes crypto
		// keys.
		clear();
		mediaMessage = response;
		
		processCallId(); //populate callId
		DsSipToHeader toHeader = response.getToHeaderValidate();
		processHeader(toHeader);
		processBody(response);
	}	//update(DsSipResponse response)
	
	/**
	 * Process call id of the media message
	 */
	private void processCallId(){
		callId = mediaMessage.getCallId().toString();
	}	//processCallId()
	
	/**
	 * Process Sip header of SIP message
	 * @param header the DsSipToFromHeader e.g. SIP to header or from header
	 */
	private void processHeader(DsSipToFromHeader header) {
		// address, which clear() empties, is taken from every header; once dn is set, the rest of
		// the header is ignored.
		DsURI uri = header.getURI();
		address = uri.toString();

		if (dn != null) {
			return;
		}	//if
			
		String sTmp = null;

		if (uri.isSipURL()) {
			DsSipURL url = (DsSipURL) uri;
			DsByteString dsTmp = url.getUser();
			if (dsTmp != null) {
				sTmp = dsTmp.toString().trim();	
			}	//if
		}	//if
		
		// An empty user part or a URI that is not a SIP URL yields "UnknownDN". Because of the
		// early return, later updates keep that value.
		if (sTmp != null && sTmp.length() > 0) {
			dn = sTmp;
		} else {
			dn = "UnknownDN";
			if (Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("Unknown DN in the address " + address +			
						", set DN=" + dn);
			}	//if
		}	//else

	}	//processHeader(DsSipToFromHeader header)

	/**
	 * Checks for valid configured codecs
	 * @param strMediaFormats A String array of mediaFormats
	 * @return A boolean indicating whether the codec is one of the configured codecs
	 */
	private boolean isValidCodecs(String[] strMediaFormats) {
		boolean flag = false;
		if(strMediaFormats == null) {
			return flag;
		}
		
		// Entries that fail to parse stay 0 and are still compared with the configured codec.
		int intMediaFormat[] = new int[strMediaFormats.length];
		for(int i =0; i < intMediaFormat.length ; i++) {
			try {
				intMediaFormat[i] = Integer.valueOf(strMediaFormats[i]);
			} catch(NumberFormatException nfe) {
				if (Log.isEnabled(Log.DEBUG2)) { 					 
					Log.debug2("Invalid Codec value=" + strMediaFormats[i], 
								nfe);
				}	//if
			}
		}
	
		int configuredCodec = provider.getConfiguredCodec();
	
		for(int i =0; i < intMediaFormat.length ; i++) {
			if(intMediaFormat[i] == configuredCodec) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * @param msg The SIP message containing the SDP body
	 * @throws DsSdpMsgException when fail to construct SDP message
	 * @throws IOException when IOException occurs
	 */
	private void processBody(DsSipMessage msg)
	throws DsSdpMsgException, IOException {
		// The flag is reset before any early return, so a message without a parsable SDP body
		// never counts as an offer.
		isEarlyOffer = false;
		
		if (msg == null) {
			throw new NullPointerException("illegal null msg");
		}	//if
		DsByteString contentType = msg.getContentType();
		if (contentType == null) {
			if (Log.isEnabled(Log.DEBUG2)) {
				Log.debug2("RemoteMediaTerminal:processBody No content type in the message " + msg.toString());
			}	//if
			return;
		}

		DsSdpMsg sdpMsg = this.preProcessingSipBody(msg);
		if(sdpMsg == null) {
			Log.debug2("RemoteMediaTerminal:processBody Unable to parse sip body");
			return;
		} 
		else
			isEarlyOffer = true;

		DsSdpConnectionField c = sdpMsg.getConnectionField();		
		if (c != null) { 
			if (Log.isEnabled(Log.DEBUG1)) {
				Log.debug1("c=" + c.getNetType() + ' ' + c.getAddrType() +
				 ' ' + c.getAddr());
			}	//if
			// A session c-line other than IN IP4 ends processing early. host and codecs then stay
			// as clear() left them, but isEarlyOffer is already true.
			if (!NET_TYPE.equals(c.getNetType())) {
				if (Log.isEnabled(Log.DEBUG1)) {
					Log.debug1("illegal netType=" + c.getNetType() +
							" in " + c.toString());
				}	//if
				return;
			}	//if
			
			if (!ADDRESS_TYPE.equals(c.getAddrType())) {
				if (Log.isEnabled(Log.DEBUG1)) {
					Log.debug1("illegal addrType=" + c.getAddrType() +
							" in " + c.toString());
				}	//if
				return;
			}	//if

			host = c.getAddr();
		}	//if

		DsSdpMediaDescription m = null;
		DsSdpMediaDescription[] medias = sdpMsg.getMediaDescriptionList();
		
		Set codecsSet = new HashSet(5);
		// With a single media line, the first audio line is taken. With several, the loop stops at
		// the first audio line that lists the configured codec. Otherwise m ends up as the last
		// audio line seen. mediaTransport and isSecureMediaTransport follow the last audio line
		// examined.
		for (int im = 0; im < medias.length; im++) {
			DsSdpMediaDescription localMedia = medias[im];			

			if (localMedia != null) {
				if (Log.isEnabled(Log.DEBUG2)) { 					 
					Log.debug2("m=" + localMedia.getMediaType() + ' ' + 
							localMedia.getPort() + ' ' + 
							localMedia.getTransport());		
				}	//if
				
				if ("audio".equals(localMedia.getMediaType())) {
					m = localMedia;
					mediaTransport = m.getTransport();
					isSecureMediaTransport = CryptoUtils.isSecureMediaTransport(mediaTransport);
					if(medias.length > 1) {
						if(isValidCodecs(localMedia.getMediaFormats())) {
							break;
						}
					} else {
						break;
					}
				}
			}
		}	//for

		if (m == null) {				
			if (Log.isEnabled(Log.DEBUG2)) { 					 
				Log.debug2("No audio media found in " + sdpMsg.toString());
			}	//if
			return;
		 }	//if

		String mediaCLine = getMediaCLine(m);
		// A media-level IN IP4 c-line overrides the session-level host.
		host = (mediaCLine != null) ? mediaCLine : host;
		port = m.getPort();
		
		 //codecs, dtmf payload type
		String[] mediaFormats = m.getMediaFormats();
				
		if (mediaFormats != null) {
				for (int i = 0; i < mediaFormats.length; i++) {
					if (Log.isEnabled(Log.DEBUG1)) {
						Log.debug1("mediaFormats[" + i + "]=" + mediaFormats[i]);
					}	//if
					
					try {
						// Formats from the m-line are added first so that a later telephone-event
						// rtpmap can remove its payload type. For example, "m=audio 4000 RTP/AVP 0
						// 101" with "a=rtpmap:101 telephone-event/8000" leaves codecs {0} and
						// dtmfPayloadType 101.
						codecsSet.add(Integer.valueOf(mediaFormats[i]));
					} catch(NumberFormatException nfe) {
								if (Log.isEnabled(Log.DEBUG2)) {				
									Log.debug2("Invalid Codec value=" + mediaFormats[i],
												nfe);
								}	//if
					}	//catch
				}
		}

		//attributes: direction, rtpmap, crypto, packetTime
		DsSdpAttributeField attr[] = m.getAttributeFields();
			
		cryptoSuitesList = new ArrayList<SipCrypto>();
		
		for (int i = 0; i < attr.length; i++) {
			DsSdpAttributeField att = attr[i];

			if ("sendonly".equals(att.getAttribute().trim())) {
				sendOnly = true;
			} else if ("recvonly".equals(att.getAttribute().trim())) {
				recvOnly = true;
			} else {
				DsSdpAttribute at = att.getValue();
				if (at == null) {
					if (Log.isEnabled(Log.DEBUG1)) { 					 		
						Log.debug1("at= null");
					}	//if
				} else if (at instanceof DsSdpRtpAttribute) {
					DsSdpRtpAttribute rtpAttr = (DsSdpRtpAttribute) at;
					int aType = rtpAttr.getPayloadType();
					if (Log.isEnabled(Log.DEBUG2)) { 					 
						Log.debug2("a=" + aType + ' ' + 
						rtpAttr.getEncodingName() + '/' + 
						rtpAttr.getClockRate());
					}	//if

					if ("telephone-event".equals(rtpAttr.getEncodingName())) {
						dtmfPayloadType = aType;
						codecsSet.remove(aType);
					} else {
						codecsSet.add(aType);
					}	//if
				} else {							
					if (Log.isEnabled(Log.DEBUG1)) { 					 
						Log.debug1("at=" + at.toString());
					}	//if
					// Crypto suites are collected only when the provider uses SRTP and the audio
					// transport is secure.
					if(provider.isSRTP() && isSecureMediaTransport) {
						CryptoUtils.addCryptoSuites(att, cryptoSuitesList);
					}
						
					if ("ptime".equals(att.getAttribute())) {
						// A non-integer ptime throws NumberFormatException out of processBody and
						// update.
						packetTime = Integer.parseInt(at.toString());
					}	//if
				}	//else
			}	//else
		}	//for
		
		// Keys are handled before the codec array is filled. A non-secure transport clears only
		// the rx and tx hash keys.
		processCryptoSuites(cryptoSuitesList);
		
		// The array follows HashSet iteration order, not the order in the SDP.
		codecs = new int[codecsSet.size()];
		int j = 0;
		Iterator i = codecsSet.iterator();
		while(i.hasNext()) {
			Integer tmp = (Integer)i.next();
			codecs[j++] = tmp.intValue();
		}	//while
	}	//processBody(DsSipMessage msg)

	/**
	 * Retrieves host ip given the DsSdpMediaDescription
	 * @param m The DsSdpMediaDescription
	 * @return A String instance containing the host ip
	 * @throws DsSdpMsgException when fail to construct SDP message
	 * @throws IOException when IOException occurs
	 */
	private String getMediaCLine(DsSdpMediaDescription m) throws DsSdpMsgException, IOException {
		String mediaCLine = null;
		DsSdpConnectionField[] mcLines = m.getConnectionFields();
		if(mcLines == null ) return mediaCLine;
		for(DsSdpConnectionField mcLine : mcLines) {
			if (NET_TYPE.equals(mcLine.getNetType()) && ADDRESS_TYPE.equals(mcLine.getAddrType())) {
				mediaCLine = mcLine.getAddr();
				break;
			}
		}
		return mediaCLine;
	}
	
	/**
	 * Picks a supported crypto suite from the list and sets the rx keys from it. 
	 * Clears the hash keys when the media transport is not secure.
	 */
	private void processCryptoSuites(List<SipCrypto> cryptoSuitesList) {
		if(!this.isSecureMediaTransport){
			this.rxHashKey = null;
			this.txHashKey  = null;
			return;
		}
		if(null != cryptoSuitesList && !cryptoSuitesList.isEmpty()) {
			SipCrypto sipCrypto = CryptoUtils.getSupportedSipCrypto(cryptoSuitesList);
			
			if(sipCrypto != null) {
				this.setRmtRxCryptoKeys(sipCrypto);
			}
		}
	}
	
	/**
	 * Extracts out the keys from the crypto suite and populates rxHashKey, rxMasterKey and rxSaltKey. 
	 */
	private void setRmtRxCryptoKeys(SipCrypto sipCrypto) {
		// A non-AES suite leaves the rx keys unchanged.
		this.isAES = CryptoUtils.isAESSupported(sipCrypto);
		if(!this.isAES) return;
		
		// These are the AES 128-bit master key (16 bytes) and 112-bit salt (14 bytes) sizes used
		// by SRTP.
		int masterKeyLen = 16;
		int saltKeyLen = 14;
		
		byte[] master;
		byte[] salt;
		
		// rxHashKey is replaced before the key string is split. If splitting fails, rxHashKey and
		// isAES hold the new suite's values while the master and salt keys keep their old ones.
		this.rxHashKey = sipCrypto.getKey();
		master = new byte[masterKeyLen];
		salt = new byte[saltKeyLen];
		try {
			CryptoUtils.getKeys(this.rxHashKey, master, salt);
			this.rxMasterKey = master;
			this.rxSaltKey = salt;
			this.cryptoTag = sipCrypto.getCryptoTag();
			
			if (Log.isEnabled(Log.DEBUG1)) Log.debug1("RemoteMediaTerminal:setRxCryptoKeys HashKey Received :: " +(this.rxHashKey != null));
		}catch (UnsupportedEncodingException e) {
			/*
			 * If the keys cannot be taken from the hash key string,
			 * rxMasterKey and rxSaltKey are left unchanged.
			 */
			if (Log.isEnabled(Log.DEBUG1)) Log.debug2("UnsupportedEncodingException "+e.toString());
		} catch (IllegalArgumentException e) {
			/*
			 * If the keys cannot be taken from the hash key string,
			 * rxMasterKey and rxSaltKey are left unchanged.
			 */
			if (Log.isEnabled(Log.DEBUG1)) Log.debug2("IllegalArgumentException "+e.toString());
		}
	}
	

	/**
	 * Process the content type of SIP body and call necessary submethods
	 * @param msg the SIP message that contains media information
	 * @return the encapsulated sdp body in the SIP message
	 */
	private DsSdpMsg preProcessingSipBody(DsSipMessage msg) throws DsSdpMsgException {
		if (Log.isEnabled(Log.DEBUG2)) {
			Log.debug2("Parsing the SIP body.");
		}
		
		DsByteString contentType = msg.getContentType();
		
		DsSdpMsg sdpMsg = null;
		// Media types ignore case, here as in the multipart check below.
		if("application/sdp".equalsIgnoreCase(contentType.toString())) {
			
			DsByteString bodyStr = null;
			bodyStr = msg.getBody();
			if (bodyStr == null) {
				if (Log.isEnabled(Log.DEBUG2)) {
					Log.debug2("No Body in the msg");							
				}	//if									
			} else {
				sdpMsg = new DsSdpMsg(bodyStr);				
			}	//else
							
		}
		else if(DsMimeContentManager.MIME_MT_MULTIPART_MIXED.equalsIgnoreCase(contentType)) {
			
			Log.debug2("It is multipart/mixed type.");
			
			sdpMsg = parseMultipartMimeBody(msg.getMimeBody());
			if(sdpMsg == null) {
				if (Log.isEnabled(Log.DEBUG2)) {
					Log.debug2("Unable to parse mime payload");
				}
			}
		}
		else {
			Log.debug2("Unknown payload type:"+contentType.toString());
		}
		return sdpMsg;
	}
	
	
	/**
	 * Parse multipart mime msg body and take out the sdp body
	 * @param body The multipart mime msg body
	 * @return The sdp body in the multipart mime msg body
	 */	
	private DsSdpMsg parseMultipartMimeBody(DsMimeBody body) {
		DsSdpMsg sdp = null;
		if (body == null) { 
			if (Log.isEnabled(Log.DEBUG2)) {						
				Log.debug2("null mime body passed.");
			}
			return null;
		}
		
		try {
			// An unparsed body is parsed again through its containing entity before the multipart
			// check.
			if (body instanceof DsMimeUnparsedBody) {			
				body = ((DsMimeUnparsedBody)body).getContainingEntity().getMimeBodyValidate();		
			}
			
			if (body instanceof DsMimeMultipartMixed) { 
				DsMimeMultipartMixed mixbody = (DsMimeMultipartMixed)body;
				int count = mixbody.getPartCount(); 
				// Every part is scanned. The last SDP part wins, and so does the last GTD or NSS
				// part.
				for (int i = 0; i < count; i++) { 
					DsMimeEntity entity = mixbody.getPart(i);				 
					entity.parseBody(0); 
					DsMimeBody bodyPart = entity.getMimeBodyValidate(); 
					parseGTDBody(entity);
					
					if(bodyPart instanceof DsSdpMsg) { 
						sdp = new DsSdpMsg(bodyPart.toString()); 
					}
				}
			}	 
			else if (body instanceof DsMimeUnparsedBody) {			
				Log.debug2("Unknown mime type.");
			} 
			
			return sdp;
		}
		catch (RuntimeException e) {
			Log.debug2("RuntimeException in parseMultipartMimeBody: " + e.toString());
		} 
		catch (Exception e) {
			Log.debug2("Exception in parseMultipartMimeBody: " + e.toString());
		}
		
		return null;
	}


	
		
	/**
	 * Clear all information of the remote media terminal
	 */
	private void clear() {
		// dn, ltp, remoteaddress, the crypto keys, isAES and isSecureMediaTransport survive a
		// clear.
		address = null;
		callId = null;
		globalCallId = null;
		host = null;
		port = -1;
		codecs = null;
		dtmfPayloadType = -1;
		packetTime = -1;
		sendOnly = false;
		recvOnly = false;
		gtdBody = null;
	}	//clear()

	/**
	 * Indicating whether the media line is active or not
	 * @return true when the media line is active, false otherwise
	 */
	public boolean isMediaActive() {
		if (host == null) {
			return false;
		}	//if
		
		if ("0.0.0.0".equals(host)) {
			return false;
		}	//if
		
		if (sendOnly) {
			return false;
		}
		
		return true;
	}	//isMediaActive()
	
	/**
	 * Get Media Terminal Protocol Specific Address
	 * @return address the address for protocol, 
	 * e.g. an sip uri for sip protocol
	 */
	public String getProtocolSpecificAddress() {
			return address;
	}	//getProtocolSpecificAddress()
	
	
	/**
	 * Get Directory Number associated with local or remote media terminal
	 * @return dn the Directory Number
	 */
	public final String getDN() {
		  return dn;
	}	//getDN()
	
	/**
	 * Get SIP call id 
	 * @return callId the SIP call id
	 */
	public final String getCallId() {
			return callId;
	}	//getCallId()
	
	public final String getGlobalCallId() {
		return globalCallId;
	}	//getGlobalCallId()
	
	/**
	 * Change the Directory Number associated with local or remote media terminal
	 * @param dn the Directory Number
	 */
	public void setDN(String dn) {
		if (dn == null) {
			throw new NullPointerException("illegal null dn");
		}	//if		

		if (Log.isEnabled(Log.DEBUG2)) {
			Log.debug2(toString() + " change dn to " + dn);
		}	//if
		
		this.dn = dn;
	}	//setDN()
	
	/**
	 * Update all attributes of this media terminal using another media terminal
	 * @param rmt the other media terminal
	 */
	void update(RemoteMediaTerminal rmt) {
		if (rmt == null) {
			throw new NullPointerException("illegal null rmt");
		}	//if

		clear();
		// The codecs array is shared with rmt, not copied. ltp, dn, crypto keys and remoteaddress
		// are not taken over.
		address = rmt.address;

		callId = rmt.callId;
		globalCallId = rmt.globalCallId;
		mediaMessage = rmt.mediaMessage;
		host = rmt.host;
		port = rmt.port;
		codecs = rmt.codecs;
		dtmfPayloadType = rmt.dtmfPayloadType;
		packetTime = rmt.packetTime;
		sendOnly = rmt.sendOnly;
		recvOnly = rmt.recvOnly;
		gtdBody = rmt.gtdBody;		

		if (Log.isEnabled(Log.DEBUG2)) {
			Log.debug2(toString() + Log.LINE_SEPARATOR + " updated from " + rmt);
		}	//if

	}	//update(RemoteMediaTerminal rmt)

	/**
	 * For local media terminal, get the new associated Local Termination Point impl
	 * @return new Local Termination Point Impl 
	 * 		   null if no Local Termination Point Impl associated
	 */
	public LocalTerminationPointImpl getLocalTerminationPointImpl() {
		return ltp;
	}	//getLocalTerminationPointImpl()				
	
	/**
	 * For local media terminal, set the new associated Local Termination Point impl
	 * @param ltp Local Termination Point Impl that wish to associate
	 */
	public void setLocalTerminationPointImpl(LocalTerminationPointImpl ltp) {
		if (ltp == null) {
			throw new NullPointerException("illegal null ltp");
		}	//if

		if (this.ltp != null && Log.isEnabled(Log.DEBUG2)) {
			Log.debug2(toString() + " replace " + this.ltp + " to " + ltp);
		}	//if

		this.ltp = ltp;
	}	//setLocalTerminationPointImpl(LocalTerminationPointImpl ltp)
	
	void setMediaStarted(boolean mediaStarted) {
		this.mediaStarted = mediaStarted;
		if (Log.isEnabled(Log.DEBUG2)) {
			Log.debug2(toString() + " setMediaStarted=" + mediaStarted);
		}	//if
	}	//setMediaStarted(boolean mediaStarted)

	/**
	* Update the remote address of the media terminal
	* @param request the SIP message that contains media information
		*/
	public void updateRemoteContact(DsSipRequest request) {
		String contactAddress = SipUtil.getRemoteAddress(request);
		
		// A null contact keeps the previous remote address.
		if (null != contactAddress) {
			this.remoteaddress = contactAddress;
		}
	}	//updateRemoteContact(DsSipRequest request)
	
	/**
	* Get the remote address of the media terminal
	 * @return remoteaddress remote address of the media terminal
	 */
	public String getRemoteContact() {
			return remoteaddress;
	}	//getRemoteContact()
	
	public String getGTDBody() { 
		
		return gtdBody;
	}	//getGTDBody()
	
	public void parseGTDBody(DsMimeEntity entity) { 
		DsByteString ctype = entity.getContentType(); 
		// A part without a content type is skipped. A body that is not unparsed throws; inside
		// parseMultipartMimeBody, that aborts the whole multipart scan and returns null.
		if(ctype != null && (ctype.equalsIgnoreCase(GTD_TYPE) || ctype.equalsIgnoreCase(NSS_TYPE)))
		{
		DsMimeUnparsedBody unparsed = (DsMimeUnparsedBody)entity.getMimeBody();
		gtdBody = unparsed.getBytes().toString();
		}
	}//parseGTDBody(DsMimeEntity entity)
	
	public String getUniqueId() {
		return callIdentifierString;
	}	//getUniqueId()

	public String getCallUniqueId() {
		return uniqueId;
	}	//getCallUniqueId()
	
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
		// The prefix uses the inherited id, not the argument. getUniqueId returns this prefix,
		// while getCallUniqueId returns the argument.
		callIdentifierString = "[CALLID=" + id + "] ";
	}
}	//RemoteMediaTerminal
