package com.cisco.jasmin.impl.ds;

import java.util.Map;

/**
 * Call-control operations for a single call. Every operation that changes call state throws
 * IllegalStateException when the call's current state does not permit it, so callers must be ready
 * for that on accept, reject, redirect, answer, hold, unhold, sendInfo, disconnect, transfer and
 * cancelTransfer alike. The timerValue arguments travel with reject, disconnect and transfer, and
 * headersMap supplies optional extra headers for disconnect and transfer.
 */
public interface SignalingController {

	/**
	 * accept the incoming Invite for this call
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void accept() throws IllegalStateException;

	/**
	 * reject Invite 
	 * @param errCode the error code when reject this call
	 * @param timerValue the timer value including Contact header (retry-after) if there is a need
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void reject(int errCode, int timerValue) throws IllegalStateException;

	/**
	 * start to redirect for this call.
	 * only orig in alerting state can do that operation
	 * @param redirectTo the string of redirect to address
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void redirect(String redirectTo) throws IllegalStateException;

	/**
	 * try to answer this call
	 * only the term side that state must be alerting side can answer this call
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */

	void answer() throws IllegalStateException;

	/**
	 * try to hold this call
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void hold() throws IllegalStateException;

	/**
	 * try to unhold this call
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void unhold() throws IllegalStateException;

	/**
	 * send information msg to remote side
	 * @param info information
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void sendInfo(String info) throws IllegalStateException;

	/**
	 * disconnect the call with the cause code as disconnect cause
	 * @param cause the disconnect cause
	 * @param timerValue the timer value
	 * @param headersMap optional headers to be added to call disconnect
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void disconnect(int cause, int timerValue, Map<String,String> headersMap) throws IllegalStateException;

	/**
	 * transfer this call
	 * can only be used by onhold orig leg
	 * @param to the transfer to address
	 * @param timerValue the timer value
	 * @param attendedTransfer whether the transfer is attended
	 * @param headersMap optional headers to be added to the transfer
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void transfer(String to, int timerValue, boolean attendedTransfer, Map<String,String> headersMap) throws IllegalStateException;

	/**
	 * cancel transfer of the call
	 * @throws IllegalStateException in case there is illegal state of this call to do this
	 */
	void cancelTransfer() throws IllegalStateException;

	/**
	 * return if this is local provider call or not
	 * @return true if local provider call, false otherwise
	 */
	boolean isLocal();

	/**
	 * return short info string to uniquely identify this call
	 * @return short info string to uniquely identify this call
	 */
	String getShortInfo();

}
