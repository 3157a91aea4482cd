/*
 * Defines the string keys that log calls pass as a message mnemonic, grouped by area: provider,
 * XML, event dispatch, SIP stack, connections, line subscriptions, registration, LTP and MF. Each
 * constant's value is the same text as its name, except MF_CREATE_EVEN_UDP_SOCKET_ERROR. Code in
 * this package also passes the same text as a literal, for example Log.log("INVALID_SIP_ADDRESS",
 * ...), so changing a value here does not change those calls.
 */
package com.cisco.jasmin.impl.ds;

/**
 * mnemonic codes for log messages
 */
public interface Mnemonics {
    public static final String PROVIDER_INITIALIZATION_ERROR = "PROVIDER_INITIALIZATION_ERROR";
    
    public static final String PROVIDER_INVALID_KEEPALIVE_PARAMS = "PROVIDER_INVALID_KEEPALIVE_PARAMS";
    
    public static final String PROVIDER_NO_REFERENCE_ID_IN_RESPONSE = "PROVIDER_NO_REFERENCE_ID_IN_RESPONSE";
    
    public static final String PROVIDER_SHUTDOWN_TIMEOUT = "PROVIDER_SHUTDOWN_TIMEOUT";
    
    public static final String XML_INITIALIZATION_ERROR = "XML_INITIALIZATION_ERROR";
    
    public static final String XML_PARSING_ERROR = "XML_PARSING_ERROR";    
    
    public static final String XML_INCORRECT_DOCUMENT = "XML_INCORRECT_DOCUMENT";        
    
    /**
     * Logged by the presence NOTIFY handler with the message body and the exception when parsing
     * or processing throws.
     */
    public static final String XML_PROCESSING_ERROR = "XML_PROCESSING_ERROR";

    /**
     * One key per dispatch target: provider, line, call, media and connection.
     */
    public static final String PROVIDER_DISPATCH_EVENT_ERROR = "PROVIDER_DISPATCH_EVENT_ERROR";
    
    public static final String LINE_DISPATCH_EVENT_ERROR = "LINE_DISPATCH_EVENT_ERROR";
    
    public static final String CALL_DISPATCH_EVENT_ERROR = "CALL_DISPATCH_EVENT_ERROR";    
    
    public static final String MEDIA_DISPATCH_EVENT_ERROR = "MEDIA_DISPATCH_EVENT_ERROR";   
    
    public static final String CONNECTION_DISPATCH_EVENT_ERROR = "CONNECTION_DISPATCH_EVENT_ERROR";     
    
    /**
     * Four severity keys for messages reported by the DS SIP stack.
     */
    public static final String DS_STACK_FATAL = "DS_STACK_FATAL";   
    
    public static final String DS_STACK_ERROR = "DS_STACK_ERROR";       
    
    public static final String DS_STACK_WARN = "DS_STACK_WARN";         
    
    public static final String DS_STACK_INFO = "DS_STACK_INFO";  
    
    public static final String PROCESS_INVITATION_ERROR = "PROCESS_INVITATION_ERROR";    
    
    public static final String PARSE_MESSAGE_ERROR = "PARSE_MESSAGE_ERROR";    
    
    public static final String PROXY_REQUIRED_TO_CONSTRUCT_SIP_ADDRESS = "PROXY_REQUIRED_TO_CONSTRUCT_SIP_ADDRESS";   
    
    public static final String UNEXPECTED_CALLBACK_ERROR = "UNEXPECTED_CALLBACK_ERROR";
    
    /**
     * Logged with the exception alone, for example when rejecting an unexpected REFER fails.
     */
    public static final String STACK_ERROR = "STACK_ERROR";   
    
    /**
     * Logged with the address and the exception when a line's built address cannot be turned into
     * a contact header; the line constructor then throws IllegalArgumentException.
     */
    public static final String INVALID_SIP_ADDRESS = "INVALID_SIP_ADDRESS";       
    
    public static final String MISSING_GCID = "MISSING_GCID";     
    
    public static final String INVALID_CONNECTION_OPERATION = "INVALID_CONNECTION_OPERATION";    
    
    public static final String INVALID_CONNECTION_INFO = "INVALID_CONNECTION_INFO";      
    
    public static final String LINE_SUBSCRIPTION_ERROR = "LINE_SUBSCRIPTION_ERROR";
  
    public static final String LINE_SUBSCRIPTION_REJECTED = "LINE_SUBSCRIPTION_REJECTED";     
    
    public static final String INVALID_LINE_STATUS_INFO = "INVALID_LINE_STATUS_INFO";     
    
    
    public static final String INVALID_CALL_INFO = "INVALID_CALL_INFO";
    
    public static final String CALL_INFO_HEADER_ERROR = "CALL_INFO_HEADER_ERROR";  
    
    public static final String CALL_INFO_PROCESSING_ERROR = "CALL_INFO_PROCESSING_ERROR";    
    
    /**
     * Presence NOTIFY handling logs this with four arguments: the event name, the reason, the
     * message and the last processed CSeq.
     */
    public static final String SUBSCRIPTION_MESSAGE_ERROR = "SUBSCRIPTION_MESSAGE_ERROR";
    
    public static final String INVALID_CONNECTION_ACTIVE_INFO = "INVALID_CONNECTION_ACTIVE_INFO";  
    
    public static final String DROP_CALL_TASK_ERROR = "DROP_CALL_TASK_ERROR";  
    
    public static final String DISCONNECT_CONNECTION_TASK_ERROR = "DISCONNECT_CONNECTION_TASK_ERROR";  
    
    public static final String REGISTRATION_ERROR = "REGISTRATION_ERROR";      
    
    public static final String REGISTRATION_TIMEOUT = "REGISTRATION_TIMEOUT";
    
    /**
     * Logged with no arguments when registration is requested for the wildcard DN line, which
     * never registers.
     */
    public static final String REGISTRATION_WILDCARD_REGISTRATION_ERROR = "REGISTRATION_WILDCARD_REGISTRATION_ERROR";
    
    /**
     * Arguments are the host, the port and the time interval; logged when the host is null, the
     * port is not positive or the interval is not positive.
     */
    public static final String REGISTRATION_INVALID_PARAMS = "REGISTRATION_INVALID_PARAMS";    
    
    public static final String AUTHENTICATION_ERROR = "AUTHENTICATION_ERROR"; 
    
    public static final String LTP_UNEXPECTED_CALLBACK_ERROR = "LTP_UNEXPECTED_CALLBACK_ERROR";
    
    public static final String LTP_NO_MEDIA_FOR_DIALOG = "LTP_NO_MEDIA_FOR_DIALOG";
    
    public static final String LTP_STACK_ERROR = "LTP_STACK_ERROR";  
    
    public static final String LTP_CONNECTION_NOT_SET = "LTP_CONNECTION_NOT_SET";    
    
    /**
     * The key passed at run time is CREATE_EVEN_UDP_SOCKET_ERROR, without the MF_ prefix.
     */
    public static final String MF_CREATE_EVEN_UDP_SOCKET_ERROR = "CREATE_EVEN_UDP_SOCKET_ERROR";   
    
    public static final String MF_UNKNOWN_PAYLOAD_TYPE = "MF_UNKNOWN_PAYLOAD_TYPE";   
    
    public static final String MF_UDP_RECEIVE_ERROR = "MF_UDP_RECEIVE_ERROR";    
    
    public static final String MF_UDP_SEND_ERROR = "MF_UDP_SEND_ERROR";      
    
    public static final String MF_START_FORWARDING_ERROR = "MF_START_FORWARDING_ERROR";
    
}
