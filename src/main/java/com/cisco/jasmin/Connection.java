package com.cisco.jasmin;

import java.util.Map;

/**
 * com.cisco.jasmin.Connection.this is passive part of <code>jasmin.Call</code>, it's
 * state is controlled by jasmin.Call , and it's basically represents 
 * an MTP (media termination point) that is sending media to its jasmin.Call 
 * object
 */

public interface Connection {
	/*
	 * 
	 * unknown DN string constant
	 */
	public static final String UNKNOWN_DN = "UnknownDN";

	/*
	 * Connection state definition
	 * */
	public static class State {
		/**
		 * Connection states use 330 to 337 and do not overlap Call.State. Passing a call state to
		 * this toString yields "unknown state: 221". The numeric order here does not encode any
		 * transition order.
		 */
		public static final int ACTIVE         = 330;
		public static final int DISCONNECTED   = 331;
		public static final int FAILED         = 332;
		public static final int HOLD           = 333;
		public static final int IDLE           = 334;
		public static final int ORIGINATED     = 335;
		public static final int OFFERED        = 336;
		public static final int RINGING        = 337;

		/**
		 * Never returns null. An unknown value returns the fallback text with the number appended.
		 */
		public static final String toString(int state) {
			switch (state) {
			case ACTIVE:         return "ACTIVE";
			case DISCONNECTED:   return "DISCONNECTED";
			case FAILED:         return "FAILED";
			case HOLD:           return "HOLD";
			case IDLE:           return "IDLE";
			case ORIGINATED:     return "ORIGINATED";
			case OFFERED:        return "OFFERED";
			case RINGING:        return "RINGING";
			default:             return "unknown state: " + state;
			}
		}
	}

	/*
	 * Transfer Type definition
	 * */
	public class TransferType {
		/**
		 * The transfer type codes 1 to 3 are what transfer() takes as its transferType argument.
		 */
		public static final int COMMIT_ON_ANSWER   = 1;
		public static final int COMMIT_ON_RINGING  = 2;
		public static final int BLIND              = 3;
		/**
		 * Any other number returns the fallback text and does not throw, so an invalid type is
		 * only visible in the printed text.
		 */
		public static final String toString(int type) {
			switch (type) {
			case COMMIT_ON_ANSWER:   return "COMMIT_ON_ANSWER";
			case COMMIT_ON_RINGING:  return "COMMIT_ON_RINGING";
			case BLIND:  return "BLIND";
			default:                   return "unvalid Connection transfer type: " + type;
			}
		}
	}
	
	/**
 	 *  Reject Reason Code definition
	 *  */
	
	public static class RejectReasonCode {
		/**
		 * These values are SIP response status codes: 404, 415, 480, 486, 500, 302 and 503. They
		 * pass straight through as ints wherever a reason is expected.
		 */
		public static final int NOT_FOUND = 404; 
		public static final int UNSUPPORTED_MEDIA_TYPE = 415; 
		public static final int TEMPORARILY_UNAVAILABLE = 480; 
		public static final int BUSY = 486; 
		public static final int UNKNOWN = 500;
		public static final int REDIRECT = 302;
		public static final int SEVICE_TEMPORARILY_UNAVAILABLE = 503;

		/**
		 * Never returns null. Codes without a case return the fallback text with the code
		 * appended.
		 */
		public static final String toString(int code) {
			switch (code) {
			case NOT_FOUND:
				return "NOT_FOUND";
			case UNSUPPORTED_MEDIA_TYPE:
				return "UNSUPPORTED_MEDIA_TYPE";
			case TEMPORARILY_UNAVAILABLE:
				return "TEMPORARILY_UNAVAILABLE";
			case BUSY:
				return "BUSY";
			case REDIRECT:
				return "REDIRECT";
			case UNKNOWN:
				return "UNKNOWN";
			case SEVICE_TEMPORARILY_UNAVAILABLE:
				return "SEVICE_TEMPORARILY_UNAVAILABLE";
			default:
				return "unvalid Connection RejectReasonCode: " + code;
			}
		}
	}
	/*
	 * Returns current state of the jasmin connection object, one of the
	 * values defined in jasmin.Connection.State
	 */
	public int getState();

	/*
	 * 
	 * return Provider that creates and controls this Connection
	 */
	public Provider getProvider();

	/*
	 * return Call that controls this connection.
	 */

	public Call getCall();
	
	/*
	 * Returns the line associated with the Connection.
	 * */
	public Line getLine();

	/*
	 * Returns the media terminal associated with the Connection.
	 * */
	public MediaTerminal getMediaTerminal();

	/*
	 * Accepts an offered connection. 
	 */
	public void accept();

	/*
	 * Reject an offered connection. 
	 */
	public void reject(int reason,int cause);

	/*
	 * Rediredt an offered connection. 
	 */
	public void redirect(String redirectDn);

	/*
	 * Answer an offered/initiated connection.
	 */
	public void answer();

	/*
	 * Puts connection on hold. 
	 * */
	public void hold();

	/*
	 * Removes connection from the hold state. 
	 */
	public void unhold();
	
	public void sndInfo(String content);
	
	/**
	 * Although no modifier is written, this method is public like every interface method.
	 * Implementations must declare it public.
	 */
	void disconnect(int cause, Map<String, String> params);
	/**
	 * transfer operation
	 * @param to : transfer target number
	 * @param transferType: transfer type
	 * @param waitForRinging: true means wait for consult call become ringing
	 * @param transferMap : some properties transfer to caller A from transfer to caller
	*/
	public void transfer(String to, int transferType, boolean waitForRinging, Map<String, String> transferMap);
	public void cancelTransfer();
}
