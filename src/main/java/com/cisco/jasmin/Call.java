package com.cisco.jasmin;

import com.cisco.jasmin.impl.ds.ApplicationInfo;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderList;

/**
 * Call and connection states and types are plain int codes, not enums. Any int compiles where one
 * is expected, so only the matching toString helper shows whether a value is known.
 */
public interface Call {

	/*
	 * Call State definition
	 * */
	public static class State {
		/**
		 * Call states use 220 to 223, apart from Connection.State (330 to 337) and Provider.State
		 * (3001 to 3003). A connection state passed here prints as "unknown Call state: 330".
		 */
		public static final int IDLE          = 220; // the call is idle.  
		public static final int ACTIVE        = 221; // the call in active. Call can get interrupted by hold/resume events.
		public static final int INACTIVE      = 222; // the call is in inactive state for a reason other than Held(call is in hold state if it is in the Held state)
		public static final int INVALID 			= 223; // initial State of the call

		/**
		 * Never returns null. A value without a case returns the fallback text with the number
		 * appended, so the result is always printable.
		 */
		public static final String toString(int state) {
			switch (state) {
			case IDLE:            return "IDLE";
			case ACTIVE:          return "ACTIVE";
			case INACTIVE:        return "INACTIVE";
			case INVALID:        return "INVALID";
			default:              return "unknown Call state: " + state;
			}
		}
	}


	/*
	 * jasmin.Call type definition
	 * */
	public static class Type {
		/**
		 * Call types use 1000 to 1004, a range separate from every state code, so a type mixed up
		 * with a state falls to the default text.
		 */
		public static final int DIRECT = 1000; // incoming the call
		public static final int CONSULT = 1001;// outgoing the call
		public static final int UNKNOWN = 1002;// unknown the call
		public static final int MRCP    = 1003;
		public static final int BRIDGE  = 1004;
		
		/**
		 * Any type without a case returns "unknown Call type: " plus the number, never null.
		 */
		public static final String toString(int type) {
			switch (type) {
			case DIRECT:   return "DIRECT";
			case CONSULT:  return "CONSULT";
			case UNKNOWN:  return "UNKNOWN";
			case MRCP:     return "MRCP";
			case BRIDGE:   return "BRIDGE";
			default:       return "unknown Call type: " + type;
			}
		}
	}

	/**
	 * The global id is a String and the local sequential number is an int. Provider.getCall has
	 * one overload for each kind of lookup.
	 */
	public interface CallId {
		public String getGlobalCallId();

		public int getLocalSequentialNumber();

		public String toString();
	}

	/*
	 * Returns the current Call object state. 
	 * Returns: State.INVALID Call is in invalid state.
	 * Returns: State.IDLE call is in IDLE state.
	 * Returns: State.ACTIVE call is in active state.
	 * Returns: State.INACTIVE call is in inactive state.
	 * */

	public int getState();

	/*
	 * Returns the type of the call. 
	 * Returns: Type.DIRECT incoming call.
	 * Returns: Type.CONSULT outgoing call.
	 * Returns: Type.UNKNOWN unknown call.
	 * */

	public int getType();

	/*
	 * Returns the jasmin.CallId associated with the call
	 * */
	public CallId getCallId();

	/**
	 * The parent id is a plain String, matching Provider.getCall(String) rather than a CallId.
	 */
	public String getParentGlobalCallId();

	/**
	 * Returns the calling line with which the call is associated. This method
	 * is valid only for a direct call or when a consult call succeeds --that
	 * is, when the function place has been called; the call state is
	 * "ACTIVE"; and the remote party has answered the call.
	 */


	public Line getCallingLine();

	public Line getCalledLine();


	public String getOriginalCallingDN();

	public String getOriginalCalledDN();

	/*
	 * get last redirected DN for this call.
	 * */
	public String getLastRedirectedDN();
	/*
	 * Returns the connections associated to the call in bridge mode. Returns the
	 * srcConnection and dstConnection in call oriented mode.
	 * */
	public Connection[] getConnections();

	/*
	 * Add callListener to this call 
	 * */
	public boolean addCallListener(CallListener listener);

	/*
	 * Remove callListener from this call
	 * */
	public boolean removeCallListener(CallListener listener);

	/*
	 * Add MediaTerminalListener to this call. It will add MediaTerminalListener to
	 * all Connection objects associated with the call.  
	 * */
	public boolean addMediaTerminalListener(MediaTerminalListener l);

	/*
	 * Remove MediaTerminalListener from this call. It will remove MediaTerminalListener
	 * from all Connection objects associated with the call.
	 * */
	public boolean removeMediaTerminalListener(MediaTerminalListener l);
		
	/**
	 * return call originating jasmin.Provider
	 * 
	 * @return
	 */
	public Provider getProvider();
	
	public String getId();
	
	/**
	 * The name is spelled as it stands; implementations must use the same spelling.
	 */
	public ApplicationInfo getAppicationInfo();

	public String getUniqueId();

	public String getCcbProbeHeader();
	
	/**
	 * The header list and the body below are types from the DsLibs SIP object library, so callers
	 * of these two methods depend on that library.
	 */
	public DsSipHeaderList getSipheaderList();
	public DsMimeBody getSipMimebody();
	
	/**
	 * @param callingLine initiating line
	 * @param calledNumber DN to place a call to
	 * @param mp terminal request.
	 * @return array of established connections.
	 */
	public Connection[] place( Line callingLine,
							  String calledNumber,
							  MediaTerminal mp
							  );

	/**
	 * @param callingLine initiating line
	 * @param calledNumber DN to place a call to
	 * @param callingDisplayName displayname to place for originated call
	 * @param codec codec to use for the call
	 * @param packetization packetization value.
	 * @return 
	 */
	public Connection place( Line callingLine,
							 String calledNumber,
							 String callingDisplayName,
							 int codec,
							 int packetization,
							 String callId,
							 String PAssertedIdentity
							);
	
	/**
	 * @param callingLine initiating line
	 * @param calledNumber DN to place a call to
	 * @param callingDisplayName displayname to place for originated call
	 * @param codec codec to use for the call
	 * @param packetization packetization value.
	 * @return 
	 */
	public Connection place( Line callingLine,
							 String calledNumber,
							 String callingDisplayName,
							 int codec,
							 int packetization,
							 String callId,
							 String PAssertedIdentity,
							 int packetTime,
							 String direction
							);
}
