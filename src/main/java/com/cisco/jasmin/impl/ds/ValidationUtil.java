package com.cisco.jasmin.impl.ds;

public class ValidationUtil {

	private ValidationUtil() {
	}

	/**
	 * This method validates whether the input media property can be supported
	 * or not by the current implementation
	 * @param isEarlyOffer Flag for E-offer fallback mode(Apply to both incoming and outgoing call)
	 * @param isSRTP Flag for SRTP
	 * @param isSRTPFallBack Flag for SRTP fallback mode(Apply to both incoming and outgoing call)
	 * @param isSecureMediaTransport Media transport property
	 * @param isAES Flag for Media encryption algorithm
	 */
	public static boolean validateMediaSupported(boolean isEarlyOffer,
		boolean isSRTP,
		boolean isSRTPFallBack,
		boolean isSecureMediaTransport,
		boolean isAES) {

		boolean isMediaTransportSupported = false;

		if(isEarlyOffer) {

			if(isSRTP) {

				if(isSecureMediaTransport) {

					isMediaTransportSupported = true;

					if(!isAES) {
						isMediaTransportSupported = false;
					}
				} else if(isSRTPFallBack) {
					//Unsecure Media Transport with fallback indicates to clear media fallback
					isMediaTransportSupported = true;
				}
			} else if(!isSecureMediaTransport){//Clear media transport without fallback support
				isMediaTransportSupported = true;
			}
		} else {
			//In Delayed-Offer always our SDP is offer
			isMediaTransportSupported = true;
		}

		return isMediaTransportSupported;
	}

}
