package com.cisco.jasmin;

import java.util.Properties;

/**
 * this interface wraps the implementation of the jasmin API.
 * 
 */

public interface Provider {

	/*
	 * com.cisco.jasmin.Provider State definition
	 * */
	public static class State {
		/**
		 * Provider states use 3001 to 3003, far from the call and connection ranges, so a mixed-up
		 * state shows up as unknown text.
		 */
		public static final int IN_SERVICE     = 3001; // set when connected to proxy
		public static final int OUT_OF_SERVICE = 3002; // set when disconnected to proxy
		public static final int SHUTDOWN       = 3003; // set when provider shutdown is completed
		/**
		 * Never returns null. Unlisted values return the fallback text with the number appended.
		 */
		public static final String toString(int state) {
			switch (state) {
			case IN_SERVICE:     return "IN_SERVICE";
			case OUT_OF_SERVICE: return "OUT_OF_SERVICE";
			case SHUTDOWN:       return "SHUTDOWN";
			default:             return "unknown state: " + state;
			}
		}
	}

	/**
	 * return Provider state
	 * 
	 * @return State.IN_SERVICE if state in service state, 
	 * 		   State.OUT_OF_SERVICE if out of service, 
	 * 		   State.SHUTDOWN if shutdown in progress
	 */
	public int getState();
	/*
	 * 
	 * return SDK name.
	 */
	public String getName();
	/*
	 * 
	 * return SDK version.
	 */
	public String getVersion();
	/*
	 * add Provider listener.
	 */
	public boolean addListener(ProviderListener listener);
	/*
	 * remove Provider listener.
	 */
	public boolean removeListener(ProviderListener listener);
	/*
	 * 
	 * shutdown Stack.
	 */
	public void shutdown(); 
	/*
	 * 
	 * Register
	 */
	public void register(String pilotDN);
	/*
	 * 
	 * UnRegister
	 */
	public void unregister(String pilotDN);
	/*
	 * 
	 * get Line.
	 */
	public Line getLine(String pilotDN);
	/*
	 * 
	 * Creates a new call Object for outgoing/incoming call.
	 */
	public Call createCall();
	
	/*
	 * 
	 * search and get call given its callId. 
	 * @param callId : call's identifier
	 * @return returns call object matching callId
	 */
	public Call getCall(Call.CallId callId);
	/*
	 * get call given the globalCallId String of the call.
	 * @param globalCallId : String of the callId od the call to search for.
	 * @return Call object matching the globalCallId.
	 */	
	public Call getCall(String globalCallId);

	/*
	 * returns call given an index.
	 * @param idx : index of the call
	 * @return call that matched index
	*/
	public Call getCall(int idx);

	/*
	 * returns active calls.
	 * @return returns an array of the active calls.
	*/
	public Call[] getActiveCalls();
	
	public String toString();
	
	/**
	 * ProviderManager calls this exactly once, right after the instance is created and before
	 * caching it. If it throws, the instance is dropped and the next getProvider builds a fresh
	 * one.
	 */
	public void init(Properties params) throws ProviderUnavailableException;
	
	public void setProperty(String name, Object value);
	
	public void setConfiguredCodec(int codec);

	public void setRingingEnabled(boolean value);
        
    public void setShutdownInprogress(boolean in);
    
    public void setOverloadState(boolean value);
}
