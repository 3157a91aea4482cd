package com.cisco.jasmin.security;

/**
 * 
 * List of supported cipher suites. 
 * Note: keep the supported crypto suites in the order of precedence.
 */
public enum SipCipherEnum {
	/**
	 * Declaration order is the preference order, and name() must match the cipher token in the
	 * SDP.
	 */
	AES_CM_128_HMAC_SHA1_32;
}
