/*
 * Produces random AES-128 keys from a single KeyGenerator and builds Base64 SRTP key strings from
 * master and salt bytes. init must run before any generate method, because generator stays null
 * until then. The generate methods synchronize on the instance to share it. generateHashKey is
 * static and needs no init.
 */
package com.cisco.jasmin.security;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import org.apache.commons.codec.binary.Base64;

public class RandomKeyGenerator {
	KeyGenerator generator;
	public void init() throws NoSuchAlgorithmException {
		generator = KeyGenerator.getInstance("AES");
		// 128 bits makes every encoded key 16 bytes long; Base64 of 16 bytes is 24 characters.
		generator.init(128);			
	}
	public synchronized  String generateKey()  {
		
		Key key = generator.generateKey();
		byte[] randdomKey = key.getEncoded();
		byte[] encode = Base64.encodeBase64(randdomKey);
		return new String(encode);	
		

	}
	public synchronized byte[] generateMasterKey() {
		Key key = generator.generateKey();
		return key.getEncoded();
	}

	public synchronized  byte[] generateSaltKey() {
  		
		Key key = generator.generateKey();
		byte[] randdomKey = key.getEncoded();
		// The salt is the first 14 bytes of a fresh 16-byte key, and the last 2 bytes are
		// discarded.
		byte[] salt = new byte[14];
		System.arraycopy(randdomKey, 0, salt, 0, 14);
		return salt;
	}
    public static String generateHashKey(byte[] master, byte[] salt){
        
        if(null == master || master.length != 16)
            throw new IllegalArgumentException("masterkey is not a valid SRTP key,valid length=128");
        
        if(null == salt || salt.length != 14)
            throw new IllegalArgumentException("salt is not a valid SRTP key,valid length=112");

        // 16 master bytes followed by 14 salt bytes, the same layout that CryptoUtils.getKeys
        // splits apart.
        byte[]hkey= new byte[30];
        
        System.arraycopy(master, 0,   hkey, 0, 16);
        System.arraycopy(salt  , 0,   hkey,16, 14);

        String encode = Base64.encodeBase64String(hkey);
        // 30 bytes encode to exactly 40 characters.
        if(encode.length() < 40)
            throw new IllegalArgumentException(" encoded cryptoKey="+encode+", is not a valid SRTP key");
        return encode;
    }
}
