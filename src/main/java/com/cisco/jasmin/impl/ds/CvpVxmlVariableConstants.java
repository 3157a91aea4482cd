package com.cisco.jasmin.impl.ds;

/**
 * Defines <i>CVP provided VXML variables</i>.
 * 
 */
public class CvpVxmlVariableConstants {

    /**
     * ANI of the caller.
     */
    public static final String callAni          = "CALL_ANI";

    /**
     * DNIS of call.
     */
    public static final String callDnis          = "CALL_DNIS";

    /**
     * Unique call ID.
     */
    public static final String callId          = "CALL_ID";

    /**
     * Unique call leg ID.
     */
    public static final String callLegId          = "CALL_LEGID";
    
    /**
     * Hostname of primary IVR server.
     */
    public static final String primaryIvrServer          = "PRIMARY";

    /**
     * Hostname of backup IVR server.
     */
    public static final String backupIvrServer          = "BACKUP";

    /**
     * Secure port.
     */
    public static final String securedPort          = "SECUREDPORT";

    /**
     * Port.
     */
    public static final String port          = "PORT";

    /**
     * User to user information.
     */
    public static final String uui          = "CALL_UUI";

    /**
     * URI of the application that is servicing the call.
     */
    public static final String appUri       = "APP_URI";

    /**
     * Cisco Guid.
     */
    public static final String ciscoGuid       = "CISCO_GUID";

    /**
     * GTD (Generic Transparency Descriptor) data body.
     */
    public static final String gtdBody       = "GTD_BODY";

    /**
     * Unique identifier of the call.
     */
    public static final String uniqueId       = "UNIQUE_ID";
    
    /**
     * DN type of the caller.
     */
    public static final String callType         = "CALL_TYPE";
}
