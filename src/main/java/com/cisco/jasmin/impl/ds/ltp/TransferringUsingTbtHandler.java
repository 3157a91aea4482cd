/*
 * Sends the digits of a transfer target as DTMF, one digit per SIP INFO request inside the current
 * dialog, and waits for a response to each INFO before sending the next. initiate checks the label
 * and transfer type, sends the first digit and arms the wait state. Each later call to continueTx
 * with an INFO response sends the next digit, and it returns false once all digits have gone out.
 * The fields state, cnt and digits carry this progress between calls, so initiate must run before
 * continueTx.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.Connection;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogException;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeUnparsedBody;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipConstants;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipInfoMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.io.IOException;

public class TransferringUsingTbtHandler
{

	/**
	 * Content type set on every INFO body part that addPayload builds.
	 */
	private static final DsByteString DS_INFO_CONTENT_TYPE = new DsByteString("application/dtmf-relay");
	private static final String SIGNAL       = "Signal";
	private static final String DIGIT_DURATION = "Duration";
	/**
	 * Ends each of the two body lines; it is a tab followed by CR LF.
	 */
	private static final String NEWLINE = "\t\r\n";
	
	private static final int TONE_DURATION = 100;
	/**
	 * Labels shorter than this are rejected, and validate drops the first MIN_LABEL_LENGTH - 1
	 * characters of the label to get the digits.
	 */
	private static final int MIN_LABEL_LENGTH = 5;
	
	private LocalTerminationPointImpl ltp;

	private static class State
	{
		static final int SEND_INFO             = 201;
		static final int WAIT_RESPONSE_TO_INFO = 202;

		public static final String toString(final int state)
		{
			switch (state)
			{
			case SEND_INFO: return "SEND_INFO";
			case WAIT_RESPONSE_TO_INFO: return "WAIT_RESPONSE_TO_INFO";
			default: return "unknown TransferringUsingInfoState state: " + state;
			}
		}
	}

	/**
	 * Volatile, so a write on one thread is seen by the next read on another; continueTx acts only
	 * while this is WAIT_RESPONSE_TO_INFO.
	 */
	private volatile int state = State.SEND_INFO;
	/**
	 * Index of the next digit to send; it is incremented as each INFO is built and reset to 0
	 * after the last response.
	 */
	private int cnt = 0;
	/**
	 * Holds the full dn until validate replaces it with the tail of the label.
	 */
	private String digits = null;
	private final String label;
	private int type;

	public TransferringUsingTbtHandler(LocalTerminationPointImpl ltp, String dn, int type)
	{
		this.ltp = ltp;
		this.digits = dn;
		this.label = dn;
		this.type = type; 
	}
	
	private boolean validate()
	{
		if(label.length() < MIN_LABEL_LENGTH)
			return false;
		// Runs before the type check, so digits is already cut even when validate then returns
		// false. For label "12345678", digits becomes "5678".
		digits = label.substring(MIN_LABEL_LENGTH - 1);
		if(type != Connection.TransferType.BLIND)
			return false;
		return true;

	}

	public boolean initiate()
	{
		if (Log.isEnabled(Log.DEBUG))
			Log.debug(ltp.getUniqueId() + ltp.toString() + "Trying to initiate TBT transfer with digits as " + this.digits);

		if(!validate())
		{
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(ltp.getUniqueId() + ltp.toString() + "Vaidate failed. Unable to initiating TBT transfer.");
			return false;
		}	
		// The state moves to WAIT_RESPONSE_TO_INFO only once the INFO went out.
		if (!sendInfo(digits.charAt(cnt++)))
			return false;
		state = State.WAIT_RESPONSE_TO_INFO;
		return true;
	}

	/**
	 * Sends one digit in its own INFO within the current dialog; every failure is logged and
	 * swallowed, and false returned.
	 */
	private boolean sendInfo(char digit)
	{

		try 
		{
			// The request is created from the current dialog and cast to an INFO message, and
			// common headers go on before the body.
			DsSipInfoMessage info = (DsSipInfoMessage) ltp.getDialog().createSubsequentRequest(DsSipConstants.BS_INFO);
			addCommonHeaders(info);
			if (Log.isEnabled(Log.DEBUG2))
				Log.debug(ltp.getUniqueId() + ltp.toString() + " Sending Info with dtmf=" + digit);

			addPayload(digit, info);
			ltp.getDialog().sendNonInviteRequest(info);
			return true;
		}
		catch(final RuntimeException re)
		{
			Log.log("LTP_STACK_ERROR", new Object[]{ltp, re});
		}
		catch (final DsSipParserException e)
		{
			Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});	
		}
		catch (final DsSipParserListenerException e) 
		{
			Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
		}
		catch (final DsSipDialogException e) 
		{
			Log.log("LTP_STACK_ERROR", new Object[]{ltp, e});
		}
		catch (final IOException e) 
		{
			// IOException is logged under a different key from the parser, listener and dialog
			// exceptions.
			Log.log("DS_STACK_FATAL", new Object[]{ltp, e});
		}
		return false;
	}

	private void addPayload(char digit, DsSipInfoMessage info) throws DsSipParserException {
		// For digit '5' the body is "Signal=5", tab, CRLF, "Duration=100", tab, CRLF.
		DsByteString mimebody = new DsByteString(SIGNAL + "=" + digit + NEWLINE + DIGIT_DURATION + "=" + TONE_DURATION + NEWLINE);
		DsMimeUnparsedBody body = new DsMimeUnparsedBody(mimebody);
		body.setContainingEntityContentType(DS_INFO_CONTENT_TYPE);
		info.addBodyPart(body);
	}

	public boolean continueTx(DsSipResponse response)
	{

		// The status of the response is not read, so any response received in the wait state
		// advances to the next digit.
		if (state  != State.WAIT_RESPONSE_TO_INFO) {
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(ltp.getUniqueId() + ltp.toString() + " ERROR::Incorrect state" + state + "for INFO response so rejecting, curr state:" + State.toString(state));
			return false;
		}

		state = State.SEND_INFO;
		if (Log.isEnabled(Log.DEBUG2))
			Log.debug2(ltp.getUniqueId() + ltp.toString() + " cnt is " + cnt);

		// With digits "5678", initiate sends '5' and leaves cnt at 1. Three responses send '6',
		// '7' and '8', and the fourth finds cnt equal to 4, so it resets and returns false.
		if (cnt < digits.length()) {
			sendInfo(digits.charAt(cnt++));
			// The state is set here without regard to what sendInfo returned.
			state = State.WAIT_RESPONSE_TO_INFO;
			return true;
		}

		cnt = 0; // reset
		return false;
	}

	private void addCommonHeaders(final DsSipMessage message) 
			throws DsSipParserException, DsSipParserListenerException {

		// Delegates header population to the provider, passing null as its second argument.
		ltp.getProvider().addCommonHeaders(message, null);
	}
}
