/*
 * Holds the fields parsed from one SDP crypto line: tag, cipher name, inline key, an optional
 * lifetime, and an MKI with its length, plus any trailing session parameters. CryptoUtils fills it
 * through the setters, and unset fields stay null or zero.
 */
package com.cisco.jasmin.security;

import java.util.ArrayList;
import java.util.List;

public class SipCrypto  {
	int cryptoTag;
	
	String cipher;
	String key;	
	String lifetime;
	String mki;
	/**
	 * Stays 0 when the line has no MKI part.
	 */
	int mkiLength;
	//User defined or unknown session parameters for the crypto suite.
	private List<String> sessionParams = new ArrayList<String>();

	/**
	 * Returns the live list, which getSipCrypto appends to directly.
	 */
	public List<String> getSessionParams() {
		return sessionParams;
	}
	public void setSessionParams(List<String> sessionParams) {
		this.sessionParams = sessionParams;
	}
	public int getCryptoTag() {
		return cryptoTag;
	}
	public void setCryptoTag(int cryptoTag) {
		this.cryptoTag = cryptoTag;
	}
	public String getLifetime() {
		return lifetime;
	}
	public void setLifetime(String lifetime) {
		this.lifetime = lifetime;
	}
	public String getMki() {
		return mki;
	}
	public void setMki(String mki) {
		this.mki = mki;
	}
	public int getMkiLength() {
		return mkiLength;
	}
	public void setMkiLength(int mkiLength) {
		this.mkiLength = mkiLength;
	}
	public String getCipher() {
		return cipher;
	}
	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	
}
