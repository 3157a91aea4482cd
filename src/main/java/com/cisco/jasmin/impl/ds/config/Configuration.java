/*
 * Defines the settings contract for the SIP provider. Every key name is one shared prefix plus a
 * suffix. Fallback numbers sit beside the keys, two small groups of int codes have printable
 * labels, and each getter exposes the value read for the key of the same name. An implementation
 * such as PropertiesConfigurationImpl reads each key once and returns the result through the
 * matching getter, so adding a setting means adding a key, a getter and its reading code together.
 */
package com.cisco.jasmin.impl.ds.config;

import com.cisco.jasmin.impl.ds.ProviderImpl;

public interface Configuration {
    /**
     * PropertiesConfigurationImpl passes this as the fallback for both registrar ports and the
     * proxy port when their keys are absent.
     */
    public static final int DEFAULT_SIP_PORT = 5060;
    /**
     * Used as the fallback for REGISTERATION_TIME_INTERVAL, and the next constant for
     * SUBSCRIPTION_TIME_INTERVAL, by the properties-based implementation.
     */
    public static final int DEFAULT_REGISTERATION_TIME_INTERVAL = 3600;
    public static final int DEFAULT_SUBSCRIPTION_TIME_INTERVAL = 36000;
    public static final int DEFAULT_DTMF_AVT_PAYLOAD = 101;

    /**
     * Computed from the class literal, so the name follows ProviderImpl if that class is renamed
     * or moved.
     */
    public static final String PROVIDER_CLASS_NAME = ProviderImpl.class.getName();
    /**
     * Each key below is this prefix, a dot and a suffix; for example LOCAL_HOST is
     * "com.cisco.jasmin.impl.ds.config.localHost", and a properties file must use these full
     * names.
     */
    public static final String CONFIG_PREFIX = "com.cisco.jasmin.impl.ds.config";
    public static final String LOCAL_HOST = CONFIG_PREFIX + ".localHost";
    public static final String LOCAL_PORT = CONFIG_PREFIX + ".localPort";
    public static final String LOCAL_USER_AGENT = CONFIG_PREFIX + ".localUserAgent";
    public static final String LOCAL_NODE_ID = CONFIG_PREFIX + ".localNodeId";
    public static final String LOCAL_MAC_ADDRESS = CONFIG_PREFIX + ".localMACAddress";
    public static final String LOCAL_MODE = CONFIG_PREFIX + ".mode";
    public static final String CONTROL_TRANSPORT = CONFIG_PREFIX + ".controlTransport";
    public static final String OPTIONS_TRANSPORT = CONFIG_PREFIX + ".optionsTransport";
    public static final String SUBSCRIPTION_TRANSPORT = CONFIG_PREFIX + ".subscriptionTransport";
    public static final String REGISTRAR_HOST_1 = CONFIG_PREFIX + ".registrarHost1";
    public static final String REGISTRAR_PORT_1 = CONFIG_PREFIX + ".registrarPort1";
    public static final String REGISTRAR_HOST_2 = CONFIG_PREFIX + ".registrarHost2";
    public static final String REGISTRAR_PORT_2 = CONFIG_PREFIX + ".registrarPort2";
    public static final String PROXY_HOST = CONFIG_PREFIX + ".proxyHost";
    /**
     * CME_HOST and CME_PORT are the very same key strings as PROXY_HOST and PROXY_PORT, so both
     * names refer to one property and one getter pair.
     */
    public static final String CME_HOST = PROXY_HOST;
    public static final String PROXY_PORT = CONFIG_PREFIX + ".proxyPort";
    public static final String CME_PORT = PROXY_PORT;
    public static final String REGISTERATION_TIME_INTERVAL = CONFIG_PREFIX + ".registrationTimeInterval";
    public static final String SUBSCRIPTION_TIME_INTERVAL = CONFIG_PREFIX + ".subscriptionTimeInterval";
    public static final String USER = CONFIG_PREFIX + ".user";
    public static final String PASSWORD = CONFIG_PREFIX + ".password";
    public static final String CONTROLLER_NAME = CONFIG_PREFIX + ".controllerName";
    public static final String SESSION_SERVER = CONFIG_PREFIX + ".sessionServer";
    public static final String KEEP_ALIVE_TIME_INTERVAL = CONFIG_PREFIX + ".keepAliveTimeInterval";
    public static final String MEDIA_FILTER = CONFIG_PREFIX + ".mediaFilter";
    public static final String DRIVER_DTMF = CONFIG_PREFIX + ".driverDTMF";
    public static final String DTMF_AVT_PAYLOAD_TYPE = CONFIG_PREFIX + ".dtmfAvtPayloadType";
    public static final String TRANSFER_WITH_REFER = CONFIG_PREFIX + ".transferWithRefer";
    /**
     * The value of this key is a file path; the implementation loads that file and takes only the
     * entries the main properties lack.
     */
    public static final String DEFAULT_PROPERTIES_FILE_NAME = CONFIG_PREFIX + ".defaultProperties";

    public static final String IGNORE_REGISTRATION = CONFIG_PREFIX + ".ignoreRegistration";
    public static final String T1_TIME = CONFIG_PREFIX + ".T1";
    public static final String RETRY_COUNT = CONFIG_PREFIX + ".retryCount";
    public static final String REJECT_NON_TRUSTED_MESSAGES = CONFIG_PREFIX + ".rejectNonTrustedMessages";
    public static final String HOLD_TYPE = CONFIG_PREFIX + ".holdType";
    public static final String DROP_CALL_WITH_1_CONNECTION_TIMEOUT_SEC = CONFIG_PREFIX + ".dropCallWithOneConnectionTimeoutSec";
    public static final String DISCONNECT_CONNECTION_FROM_IDLE_LINE_TIMEOUT_SEC = CONFIG_PREFIX
            + ".disconnectConnectionFromIdleLineTimeoutSec";

    /**
     * Codes accepted for LOCAL_MODE; the properties-based implementation rejects every other value
     * when it is constructed.
     */
    class Mode {
        public static final int CME = 0;
        public static final int SIP = 1;

        /**
         * Never throws: an unknown code still yields text, e.g. 7 gives "invalid mode: 7", so it
         * can be used when printing a configuration.
         */
        public final static String toString(int mode) {
            switch (mode) {
                case CME:
                    return "CME";
                case SIP:
                    return "SIP";
                default:
                    return "invalid mode: " + mode;
            }
        }
    }

    /**
     * Codes accepted for HOLD_TYPE; the properties-based implementation defaults to
     * CONNECTION_ADDRESS and rejects any other number.
     */
    class HoldType {
        public static final int CONNECTION_ADDRESS = 0;
        public static final int DIRECTION_ATTRUBUTE = 1;

        /**
         * Like Mode.toString, an unknown code such as 5 returns "invalid type: 5" instead of
         * throwing.
         */
        public final static String toString(int type) {
            switch (type) {
                case CONNECTION_ADDRESS:
                    return "CONNECTION_ADDRESS";
                case DIRECTION_ATTRUBUTE:
                    return "DIRECTION_ATTRUBUTE";
                default:
                    return "invalid type: " + type;
            }
        }
    }

    public String getLocalHost();

    public int getLocalPort();

    public String getLocalUserAgent();

    public int getLocalNodeId();

    public String getLocalMACAddress();

    /**
     * Returns one of the Mode codes.
     */
    public int getMode();

    public String getControlTransport();

    public String getOptionsTransport();

    public String getSubscriptionTransport();

    public String getControllerName();

    public int getKeepAliveTimeInterval();

    public String getSessionServer();

    public String getRegistrarHost1();

    public int getRegistrarPort1();

    public String getRegistrarHost2();

    public int getRegistrarPort2();

    public int getRegistrationTimeInterval();

    public int getSubscriptionTimeInterval();

    public String getProxyHost();

    public int getProxyPort();

    public boolean getMediaFilter();

    public boolean isDriverDTMF();

    public int getDtmfAvtPayloadType();

    public boolean getTransferWithRefer();

    public String getUser();

    public String getPassword();

    public boolean isIgnoreRegistration();

    public int getT1();

    public int getRetryCount();

    public boolean isRejectNonTrustedMessages();

    /**
     * Returns one of the HoldType codes.
     */
    public int getHoldType();

    public int getDropCallWithOneConnectionTimeoutSec();

    public int getDisconnectConnectionFromIdleLineTimeoutSec();

    /**
     * Redeclaring toString here adds no obligation, since every object already inherits one from
     * Object.
     */
    public String toString();
}
