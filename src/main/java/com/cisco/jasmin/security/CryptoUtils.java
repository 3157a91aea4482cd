/*
 * Parses SDP crypto attribute lines into SipCrypto objects, picks one of them by the cipher order
 * of SipCipherEnum, and splits a Base64 inline key into its master key and salt. addCryptoSuites
 * passes the data of each "crypto" attribute to getSipCrypto and appends the result to the
 * caller's list, and getSupportedSipCrypto then chooses from that list. getKeys writes into arrays
 * the caller supplies instead of returning new ones.
 */
package com.cisco.jasmin.security;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpAttribute;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpAttributeField;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsgException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * A utility class for SRTP 
 *
 */
public class CryptoUtils {	
	static final String WHITE_SPACE = " ";
	static final String COLON = ":";	
	public static void getKeys(String cryptoKey, byte[] master, byte[] salt) throws UnsupportedEncodingException, IllegalArgumentException {
	
		// A 40-character Base64 key decodes to 40/4*3 = 30 bytes, which is the 16-byte master key
		// plus the 14-byte salt.
		if(null == cryptoKey || cryptoKey.length() != 40)
			throw new IllegalArgumentException("cryptoKey="+cryptoKey+", is not a valid SRTP key");	
		
		// Both arrays are filled in place, so they must already have exactly 16 and 14 bytes.
		if(null == master || master.length != 16)
			throw new IllegalArgumentException("masterkey is not a valid SRTP key,valid length=128");
		
		if(null == salt || salt.length != 14)
			throw new IllegalArgumentException("salt is not a valid SRTP key,valid length=112");
	
		byte[] decode = Base64.decodeBase64(cryptoKey.getBytes("UTF-8"));
		
		System.out.println("decode length="+decode.length);
		// Padding shortens the result: a key ending in one '=' decodes to 29 bytes and is
		// rejected.
		if(decode.length != 30)
			throw new IllegalArgumentException(" encoded cryptoKey="+cryptoKey+", is not a valid SRTP key");
				
		// Bytes 0 to 15 go to master and bytes 16 to 29 go to salt.
		System.arraycopy(decode, 0, master, 0, 16);
		System.arraycopy(decode, 16, salt, 0, 14);
		return;		
	}
	
	/**
	 * This method parses the received sip crypto line to create and return SipCrypto object
	 */
	public static SipCrypto getSipCrypto(String data) {
		if (data != null && data.isEmpty() == false) {
			// The test is case-sensitive and matches anywhere, so any line containing "RTCP" is
			// dropped.
			if(data.contains("RTCP")) {
				// if sdp contains rtcp crypto suites then return null.
				if(Log.isEnabled(Log.DEBUG1)) Log.debug1("CryptoUtils Not Valid crypto : "+data);
				return null;
			}
			
			boolean isSupportedCipher = false;
			// The cipher name is matched as a substring of the whole line, not only of the second
			// token.
			for (SipCipherEnum cipherEnum : SipCipherEnum.values()) {
				if(data.contains(cipherEnum.name())) {
					isSupportedCipher = true;
					break;
				}
			}

			if(!isSupportedCipher) {
				return null;
			}
			
			SipCrypto sipCrypto = new SipCrypto();
			// Expected form is "tag cipher inline:key|lifetime|mki:len params...", for example "1
			// AES_CM_128_HMAC_SHA1_32 inline:KEY|2^20|1:4" gives tag 1.
			String[] arr = data.split(WHITE_SPACE);
			// With fewer than three tokens, the object is still returned with only its default
			// values.
			if (arr.length >= 3) {
				// A non-numeric tag throws NumberFormatException out of this method.
				int cryptoTag = Integer.parseInt(arr[0]);
				sipCrypto.setCryptoTag(cryptoTag);
				sipCrypto.setCipher(arr[1]);
				//parse the Key || lifetime||MKI:length
				parseInlineAttributes(arr[2], sipCrypto);
			} 
			// Every token after the inline part is kept verbatim as a session parameter.
			if(arr.length > 3) {
				for(int i=3; i<arr.length; i++) {
					String sessParam = arr[i];
					sipCrypto.getSessionParams().add(sessParam);
				}
			}
			return sipCrypto;
		}
		return null;
	}
	
	private static void parseInlineAttributes(String inlineStr, SipCrypto sipCrypto) {
		// Drops everything up to the first colon, such as "inline:". With no colon, indexOf
		// returns -1 and the whole string is kept.
		String inlineVal = inlineStr.substring(inlineStr.indexOf(COLON) + 1);
		String[] inlineArr = inlineVal.split("\\|");
		sipCrypto.setKey(inlineArr[0]);
		int mkiloc = -1;
		// "KEY|1:4" puts the MKI at index 1 with no lifetime, and "KEY|2^20|1:4" stores lifetime
		// "2^20" with the MKI at index 2. "KEY|2^20" has no colon, so its lifetime is not stored.
		if(inlineArr.length ==2 && inlineArr[1].contains(":")) {
			mkiloc = 1;
		} else if(inlineArr.length ==3 && inlineArr[2].contains(":")) {
			mkiloc = 2;
			sipCrypto.setLifetime(inlineArr[1]);
		}
		
		if(mkiloc > 0) {
			String[] mkiarr = inlineArr[mkiloc].split(":");
			// "1:4" gives MKI "1" and MKI length 4.
			sipCrypto.setMki(mkiarr[0]);
			sipCrypto.setMkiLength(Integer.parseInt(mkiarr[1]));
		}		
	}

	/**
	 * This method returns the one of the supported crypto suites from the given list in the order of preference
	 */
	public static SipCrypto getSupportedSipCrypto(List<SipCrypto> cryptoSuitesList) {
		SipCrypto sipCryptoRetVal = null;
		if (cryptoSuitesList != null && cryptoSuitesList.isEmpty() == false) {
			// The outer loop follows enum order, so an earlier cipher wins over a later one
			// wherever it sits in the list.
			for (SipCipherEnum sipCipherEnum : SipCipherEnum.values()) {
				for (SipCrypto sipCrypto : cryptoSuitesList) {
					if (sipCrypto.getCipher().equalsIgnoreCase(sipCipherEnum.name())) {
						//prefer a crypto without session params
						if(sipCrypto.getSessionParams() == null || sipCrypto.getSessionParams().isEmpty()) {
							sipCryptoRetVal = sipCrypto;
							break;
						}
					} 
				}
				// Runs only when no suite of this cipher is free of session parameters.
				if(sipCryptoRetVal == null) { 
					for (SipCrypto sipCrypto : cryptoSuitesList) {
						if (sipCrypto.getCipher().equalsIgnoreCase(sipCipherEnum.name())) {
							//otherwise accept a crypto with session params
							   sipCryptoRetVal = sipCrypto;
							   break;
						}
					}
				}
				// Stops at the first cipher that matched anything.
				if(sipCryptoRetVal != null) {
					break;
				}
			}
		}
		return sipCryptoRetVal;
	}
	public static boolean isAESSupported(SipCrypto sipCrypto) {
		boolean retVal = false;
		// Compared ignoring case, so "aes_cm_128_hmac_sha1_32" also counts.
		if (sipCrypto.getCipher().equalsIgnoreCase(
				SipCipherEnum.AES_CM_128_HMAC_SHA1_32.name())) {
			retVal = true;
		} 
		return retVal;
	}

	public static boolean isSecureMediaTransport(String mediaTransport) {
		if (mediaTransport == null || mediaTransport.isEmpty()) {
			return false;
		} else if (mediaTransport.equalsIgnoreCase("RTP/SAVP")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Attributes other than crypto are ignored, and lines that getSipCrypto rejects are not added.
	 * Exceptions from reading the attribute are printed and swallowed, leaving the list unchanged.
	 */
	public static void addCryptoSuites(DsSdpAttributeField att,
			List<SipCrypto> cryptoSuitesList) {
		try {
			if (att != null) {
				String attribute = att.getAttribute();
				if (attribute.equalsIgnoreCase("crypto")) {
					DsSdpAttribute value = att.getValue();
					String data = value.getData();
					SipCrypto sipCrypto = CryptoUtils.getSipCrypto(data);
					if (sipCrypto != null) {
						cryptoSuitesList.add(sipCrypto);
					}
				} 
			}
		} catch (DsSdpMsgException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
}
