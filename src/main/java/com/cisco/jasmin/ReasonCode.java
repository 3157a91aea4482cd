package com.cisco.jasmin;

/**
 * This class holds the various constants that are used as
 * reason codes when generating an event.
 */
public interface ReasonCode {
		/**
		 * Interface fields are implicitly public static final. Several codes share a value:
		 * 0x0015, 0x002F and 0x005F each have three names. They cannot be told apart at runtime,
		 * and putting two of them as case labels in one switch does not compile.
		 */
		int CC_INVALID = -1;
		/** no matching trigger*/
		int CC_TRIGGER_NOT_FOUND = 0x0001;
		/** NO Route configured*/
		int CC_NO_ROUTE = 0x0003; 
		/** Normal Call Teardown*/
		int CC_NORMAL_END = 0x0010; 
		/** Cisco JASMIN Feature license not available)*/
		int CC_LICENSE_NOT_AVAILABLE = 0x0011; 
		/** Configured as an Outbound Route*/
		int CC_ROUTE_NOT_FUNCTIONAL = 0x0015; 
		/**
		 * This is an alias, equal to 0x0015.
		 */
		int CC_DN_CONFIGURED_AS_OUTBOUND_ROUTE = CC_ROUTE_NOT_FUNCTIONAL; 
		/** Media Driver Unavailable*/ 
		int CC_UNABLE_TO_ALLOCATE_MEDIA_DRIVER = CC_ROUTE_NOT_FUNCTIONAL; 
		/** Unable to obtain SRTP port to encrypt voice packet*/
		int CC_UNABLE_TO_ALLOCATE_PORT = 0x0019;
		/** Service is BLACKOUT*/
		int CC_NETWORK_OUT_OF_ORDER =	0x0026;
		/** Call not found*/
		int CC_CAUSE_NO_RESOURCE = 0x002F; 
		/** Media Channel creation Unsuccessful*/
		int CC_UNABLE_TO_MEDIA_CHANNEL = 0x002F; 
		/** Channel Exceptions error*/
		int CC_OTHER_CHANNEL_EXCEPTIONS = 0x002F; 
		/** Codec Mismatch or Unsupported crypto */
		int CC_CODEC_MISMATCH = 0x0041; 
		/** Associated connection Id for secondary call leg 
		* is not valid*/
		int CC_CALL_LEG_NOT_EXIST = 0x0055;
		/** Authentication Fails*/
		int CC_UNAUTHORIZED = 0x0057; 
		/** Parameter missing*/
		int CC_BAD_REQUEST =  0x005F; 
		/** Call		AS could not find the trigger details for this request*/
		int CC_BAD_EXTENSION =  0x005F; 
		/** Invalid URI*/
		int CC_URI_NOT_PROPER =  0x005F; 
		/**  Mandatory information element missing*/
		int CC_MANDATORY_IE_MISSING =  0x0060; 
		/**  Unknown Method*/
		int CC_UNIMPLEMENTED_METHOD =  0x0061; 
		/**  invalid Method*/
		int CC_METHOD_NOT_ALLOWED =  0x0063; 

		int CC_RECOVERY_ON_TIMER_EXPIRY =  0x0066; 
}
