/*
 * Keeps a single process-wide concurrent map of SipRaiBean entries keyed by string.
 */
package com.cisco.jasmin.siprai.info;

import com.cisco.jasmin.siprai.bean.SipRaiBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipRaiServerInfo {
	
	private static Map<String, SipRaiBean> sipRaiServers = new ConcurrentHashMap<>();
	
	/**
	 * @return the sipRaiServers
	 */
	public synchronized static Map<String, SipRaiBean> getSipRaiServers() {
		// Returns the live map itself, so callers read and change the shared state.
		return sipRaiServers;
	}
	
}
