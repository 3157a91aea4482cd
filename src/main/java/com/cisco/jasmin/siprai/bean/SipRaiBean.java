package com.cisco.jasmin.siprai.bean;

/**
 * Entry of SipRaiServerInfo's map of SIP RAI servers; no member is read yet.
 */
public class SipRaiBean {
}
