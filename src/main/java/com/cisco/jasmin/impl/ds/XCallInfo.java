/*
 * Detects the whisper-greeting event in an X-CallInfo value. The constructor only stores the text,
 * so parse must run before the getters report anything. Both flags become true together when the
 * value reads Event=WhisperGreetingMediaStart, compared without regard to case.
 */
package com.cisco.jasmin.impl.ds;

public class XCallInfo {
	private static String EVENT = "Event";
	private static String WHISPER_EVT = "WhisperGreetingMediaStart";
	private String xCallInfo = "";
	private boolean isGreeting = false;
	private boolean waitForFacilityEvt = false;
	
	/**
	 * The value must not be null, because isEmpty is called on it.
	 */
	XCallInfo(String value) {
		xCallInfo = value;
		if(xCallInfo.isEmpty()) {
			return;
		}
	}

	public void parse() {
		if(xCallInfo.isEmpty()) {
			return;
		}
		
		// Only the first two pieces count, so "Event=WhisperGreetingMediaStart;x" gives the name
		// "WhisperGreetingMediaStart;x", which does not match.
		String split[] = xCallInfo.split("=");
		
		if(split.length > 1){
			String event = split[0];
			String name = split[1];
		    if(event.equalsIgnoreCase(EVENT) &&
		    	name.equalsIgnoreCase(WHISPER_EVT)) {
		    	isGreeting = true;
		    	waitForFacilityEvt = true;
		    }
		}	
	}

	public boolean isGreeting() {
		return isGreeting;
	}

	public boolean hasWaitForFacilityEvt() {
		return waitForFacilityEvt;
	}

	
	@Override
	public String toString() {
		return "X-CallInfo [isGreeting=" + isGreeting + 
			   ", Whisp Evt=" +
			   ", waitForFacilityEvt=" + waitForFacilityEvt + 
			   "]";
	}
	
	
}
