package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.xml.LineStatusInfo;

/**
 * Receives subscription results and line status notifications; the userObject passed back
 * identifies the subscription.
 */
public interface SubscriptionListener {
	/**
	 * This callback method is invoked on successful subscription
	 * @param userObject Represents the subscription
	 */
	void onSubscriptionSuccess(Object userObject);

	/**
	 * This callback method is invoked on failed subscription
	 * @param userObject Represents the subscription
	 * @param errorCode Represents an error code
	 */
	void onSubscriptionFailure(Object userObject, int errorCode);

	/**
	 * This callback method is invoked on receipt of call information 
	 * from Call Manager
	 * @param lineStatusInfo the call information associated with this line
	 */
	void onNotified(LineStatusInfo lineStatusInfo);
}
