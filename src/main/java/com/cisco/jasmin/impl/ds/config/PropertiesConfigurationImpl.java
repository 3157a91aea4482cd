/*
 * Builds a fixed set of provider settings from a java.util.Properties object, and checks and fills
 * in defaults for each value once, in the constructor. The constructor first calls getConfig,
 * which merges entries from an optional defaults file without overriding keys already present and
 * wraps the result in SmartProperties. It then reads each key in turn, passing host values through
 * getHost so that an unresolvable name fails at once. A bad mode or hold type, a missing control
 * or subscription transport, or an unknown host makes the constructor throw. Fields are assigned
 * only in the constructor; the getters return them, and toString prints them with user and
 * password masked.
 */
package com.cisco.jasmin.impl.ds.config;

import com.cisco.config.ConfigException;
import com.cisco.config.ConfigNotFoundException;
import com.cisco.crs.outbound.OutboundSIPGatewayConfig;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.util.SmartProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesConfigurationImpl implements Configuration {
    private final String localHost;
    private final int localPort;
    private final String localUserAgent;
    private final int localNodeId;
    private final String localMACAddress;
    private final int mode;
    private final String controlTransport;
    private final String subscriptionTransport;
    private String optionsTransport;
    private final String proxyHost;
    private final int proxyPort;
    private final String user;
    private final String password;
    private final String controllerName;
    private final String sessionServer;
    private final int keepAliveTimeInterval;
    private final String registrarHost1;
    private final int registrarPort1;
    private final String registrarHost2;
    private final int registrarPort2;
    private final int registrationTimeInterval;
    private final int subscriptionTimeInterval;
    private final boolean mediaFilter;
    private final boolean driverDTMF;
    private final int dtmfAvtPayloadType;
    private final boolean transferWithRefer;
    private final boolean ignoreRegistration;
    private final int T1;
    private final int retryCount;
    private final boolean rejectNonTrustedMessages;
    private final int holdType;
    private final int dropCallWithOneConnectionTimeoutSec;
    private final int disconnectConnectionFromIdleLineTimeoutSec;

    /**
     * Always throws, so a subclass that chains to this constructor cannot be created; the
     * Properties constructor is the only working path.
     */
    protected PropertiesConfigurationImpl() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Reads and checks settings in the order below, and the first failure propagates. For example,
     * an unknown name in registrarHost1 raises UnknownHostException from getHost before any proxy
     * key is read.
     */
    public PropertiesConfigurationImpl(Properties prop) throws IOException, UnknownHostException,
            ConfigNotFoundException, ConfigException, ClassNotFoundException {
        // Must run first so that entries from the defaults file are present before any key is
        // read.
        SmartProperties config = getConfig(prop);
        // With no localHost key, the address of this machine's own host lookup is used in text
        // form; a configured value is only checked for resolvability and is kept exactly as
        // written.
        String tmp = getHost(config, LOCAL_HOST);
        if (tmp == null) {
            tmp = InetAddress.getLocalHost().getHostAddress();
        }
        localHost = tmp;

        // The local port is taken from the object returned by this call; the LOCAL_PORT key is not
        // consulted by this constructor.
        OutboundSIPGatewayConfig outboundSIPConfig = OutboundSIPGatewayConfig.getOutboundSIPGatewayConfig();
        localPort = outboundSIPConfig.getLocalPort();
        localUserAgent = config.getStringValue(LOCAL_USER_AGENT);
        // 1 is passed as the default node id.
        localNodeId = config.getIntValue(LOCAL_NODE_ID, 1);

        localMACAddress = config.getStringValue(LOCAL_MAC_ADDRESS);
        // -1 is passed as the default, so a missing mode key fails the check below, as does any
        // number other than 0 or 1.
        mode = config.getIntValue(LOCAL_MODE, -1);
        if ((mode != Mode.CME) && (mode != Mode.SIP)) {
            throw new IllegalArgumentException("illegal mode=" + mode);
        }
        // Both transports are required; a missing key throws NullPointerException naming the
        // setting. Unlike optionsTransport, an empty string passes this check.
        controlTransport = config.getStringValue(CONTROL_TRANSPORT);
        if (controlTransport == null) {
            throw new NullPointerException("illegal null controlTransport");
        }
        subscriptionTransport = config.getStringValue(SUBSCRIPTION_TRANSPORT);
        if (subscriptionTransport == null) {
            throw new NullPointerException("illegal null subscriptionTransport");
        }
        // Normalised to "UDP" or "TCP": a null or empty value is logged and becomes TCP, any other
        // word such as "TLS" is also replaced by TCP, and "udp" is kept in the case given because
        // the test ignores case.
        optionsTransport = config.getStringValue(OPTIONS_TRANSPORT);
        if ((optionsTransport == null) || (optionsTransport.isEmpty())) {
            optionsTransport = "TCP";
            Log.debug(" optionsTransport is not initialized and hence we are defaulting to TCP ");
        }
        if (!optionsTransport.equalsIgnoreCase("UDP")) {
            optionsTransport = "TCP";
        }
        // Registrar and proxy hosts are optional and may stay null; their ports still fall back to
        // DEFAULT_SIP_PORT (5060) even when the host is null.
        registrarHost1 = getHost(config, REGISTRAR_HOST_1);
        registrarPort1 = config.getIntValue(REGISTRAR_PORT_1, DEFAULT_SIP_PORT);
        registrarHost2 = getHost(config, REGISTRAR_HOST_2);
        registrarPort2 = config.getIntValue(REGISTRAR_PORT_2, DEFAULT_SIP_PORT);
        // Missing intervals become 3600 for registration and 36000 for subscription.
        registrationTimeInterval = config.getIntValue(REGISTERATION_TIME_INTERVAL,
                DEFAULT_REGISTERATION_TIME_INTERVAL);
        subscriptionTimeInterval = config.getIntValue(SUBSCRIPTION_TIME_INTERVAL,
                DEFAULT_SUBSCRIPTION_TIME_INTERVAL);

        proxyHost = getHost(config, PROXY_HOST);
        proxyPort = config.getIntValue(PROXY_PORT, DEFAULT_SIP_PORT);
        user = config.getStringValue(USER);
        password = config.getStringValue(PASSWORD);
        controllerName = config.getStringValue(CONTROLLER_NAME);
        sessionServer = config.getStringValue(SESSION_SERVER);
        // -1 stands for a missing key here and in several settings below; this class stores and
        // prints it as is, without interpreting it.
        keepAliveTimeInterval = config.getIntValue(KEEP_ALIVE_TIME_INTERVAL, -1);

        mediaFilter = config.getBooleanValue(MEDIA_FILTER, false);
        // The fallback here is -1, not DEFAULT_DTMF_AVT_PAYLOAD (101).
        dtmfAvtPayloadType = config.getIntValue(DTMF_AVT_PAYLOAD_TYPE, -1);
        transferWithRefer = config.getBooleanValue(TRANSFER_WITH_REFER, true);
        driverDTMF = config.getBooleanValue(DRIVER_DTMF, true);

        // Boolean fallbacks: transferWithRefer, driverDTMF and ignoreRegistration default to true;
        // mediaFilter and rejectNonTrustedMessages default to false.
        ignoreRegistration = config.getBooleanValue(IGNORE_REGISTRATION, true);
        T1 = config.getIntValue(T1_TIME, -1);
        retryCount = config.getIntValue(RETRY_COUNT, -1);
        rejectNonTrustedMessages = config.getBooleanValue(REJECT_NON_TRUSTED_MESSAGES, false);
        // A missing key gives CONNECTION_ADDRESS (0); a value such as 2 throws
        // IllegalArgumentException.
        holdType = config.getIntValue(HOLD_TYPE, HoldType.CONNECTION_ADDRESS);
        if ((holdType != HoldType.CONNECTION_ADDRESS) && (holdType != HoldType.DIRECTION_ATTRUBUTE)) {
            throw new IllegalArgumentException("illegal holdType=" + holdType);
        }
        dropCallWithOneConnectionTimeoutSec = config.getIntValue(DROP_CALL_WITH_1_CONNECTION_TIMEOUT_SEC, -1);
        disconnectConnectionFromIdleLineTimeoutSec = config.getIntValue(DISCONNECT_CONNECTION_FROM_IDLE_LINE_TIMEOUT_SEC,
                -1);
    }

    /**
     * Merges the optional defaults file into prop in place, so the caller's Properties object
     * gains the default entries as a side effect. A null prop throws NullPointerException, and a
     * named file that cannot be opened makes FileNotFoundException propagate out of the
     * constructor.
     */
    private SmartProperties getConfig(Properties prop) throws FileNotFoundException, IOException {
        if (prop == null) {
            throw new NullPointerException("illegal null properties");
        }
        String defaultPropertyFileName = prop.getProperty(DEFAULT_PROPERTIES_FILE_NAME);
        if (defaultPropertyFileName != null) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug("Jasmin PropertiesConfigurationImpl tries to load default properties from "
                        + defaultPropertyFileName);
            }

            Properties defaultProperties = new Properties();
            // Closing the stream in finally releases the file even when load throws IOException.
            FileInputStream in = new FileInputStream(defaultPropertyFileName);
            try {
                defaultProperties.load(in);
            } finally {
                in.close();
            }

            // Main values win. If prop has user=a and the file has user=b, user stays a and the
            // default is only logged; keys absent from prop are copied in.
            for (Enumeration e = defaultProperties.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String defaultValue = defaultProperties.getProperty(key);
                String mainValue = prop.getProperty(key);
                // the password value is never written to the log
                boolean secret = PASSWORD.equals(key);
                if (mainValue != null) {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug("Jasmin PropertiesConfigurationImpl key=" + key + "ignore defaultValue="
                                + (secret ? "********" : defaultValue) + " because mainValue="
                                + (secret ? "********" : mainValue));
                    }
                } else {
                    if (Log.isEnabled(Log.DEBUG)) {
                        Log.debug("Jasmin PropertiesConfigurationImpl add key=" + key + ", value="
                                + (secret ? "********" : defaultValue));
                    }
                    prop.setProperty(key, defaultValue);
                }
            }
        }

        return new SmartProperties(prop);
    }

    /**
     * Returns the raw string, not the resolved address; the lookup exists only to fail early with
     * UnknownHostException. An absent key yields null and skips the lookup.
     */
    private String getHost(SmartProperties config, String key) throws UnknownHostException {
        String tmp = config.getStringValue(key);
        if (tmp != null) {
            // check the host can be resolved
            InetAddress.getByName(tmp);
        }
        return tmp;
    }

    @Override
    public String getLocalHost() {
        return localHost;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public String getLocalUserAgent() {
        return localUserAgent;
    }

    @Override
    public int getLocalNodeId() {
        // Returns 1 when the key is absent.
        return localNodeId;
    }

    @Override
    public String getLocalMACAddress() {
        return localMACAddress;
    }

    @Override
    public int getMode() {
        // Always 0 or 1, because the constructor rejects other values.
        return mode;
    }

    @Override
    public String getControlTransport() {
        return controlTransport;
    }

    @Override
    public String getOptionsTransport() {
        // Returns "TCP" or the configured UDP spelling; it is never null or empty.
        return optionsTransport;
    }

    @Override
    public String getSubscriptionTransport() {
        return subscriptionTransport;
    }

    @Override
    public String getControllerName() {
        return controllerName;
    }

    @Override
    public String getSessionServer() {
        return sessionServer;
    }

    @Override
    public int getKeepAliveTimeInterval() {
        return keepAliveTimeInterval;
    }

    @Override
    public String getRegistrarHost1() {
        return registrarHost1;
    }

    @Override
    public int getRegistrarPort1() {
        return registrarPort1;
    }

    @Override
    public String getRegistrarHost2() {
        return registrarHost2;
    }

    @Override
    public int getRegistrarPort2() {
        return registrarPort2;
    }

    @Override
    public int getRegistrationTimeInterval() {
        return registrationTimeInterval;
    }

    @Override
    public int getSubscriptionTimeInterval() {
        return subscriptionTimeInterval;
    }

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public int getProxyPort() {
        return proxyPort;
    }

    @Override
    public boolean getMediaFilter() {
        return mediaFilter;
    }

    @Override
    public int getDtmfAvtPayloadType() {
        return dtmfAvtPayloadType;
    }

    @Override
    public boolean getTransferWithRefer() {
        return transferWithRefer;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        // Returns the plain value even though toString masks it.
        return password;
    }

    @Override
    public boolean isIgnoreRegistration() {
        return ignoreRegistration;
    }

    @Override
    public int getT1() {
        return T1;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public boolean isRejectNonTrustedMessages() {
        return rejectNonTrustedMessages;
    }

    @Override
    public int getHoldType() {
        // Always CONNECTION_ADDRESS or DIRECTION_ATTRUBUTE, as checked in the constructor.
        return holdType;
    }

    @Override
    public int getDropCallWithOneConnectionTimeoutSec() {
        return dropCallWithOneConnectionTimeoutSec;
    }

    @Override
    public int getDisconnectConnectionFromIdleLineTimeoutSec() {
        return disconnectConnectionFromIdleLineTimeoutSec;
    }

    /**
     * Builds a multi-line summary, with lines separated by Log.LINE_SEPARATOR. Mode and hold type
     * are printed through their label helpers.
     */
    @Override
    public String toString() {
        // 2048 only presizes the buffer; longer output still grows it.
        StringBuffer sb = new StringBuffer(2048);
        sb.append("Local: Address=").append(getLocalHost()).append(':').append(Integer.toString(getLocalPort()));
        sb.append(", userAgent=").append(getLocalUserAgent());
        sb.append(", nodeId=").append(getLocalNodeId());
        sb.append(", MAC=").append(getLocalMACAddress());
        sb.append(Log.LINE_SEPARATOR);
        sb.append("Mode=").append(Mode.toString(getMode()));
        sb.append(", controlTransport=").append(getControlTransport());
        sb.append(", optionsTransport=").append(getOptionsTransport());
        sb.append(", subscriptionTransport=").append(getSubscriptionTransport());
        sb.append(", subscriptionExpires=").append(Integer.toString(getSubscriptionTimeInterval()));
        sb.append(Log.LINE_SEPARATOR);
        sb.append("keep-Alive: (controllerName=").append(getControllerName());
        sb.append(", expires=").append(Integer.toString(getKeepAliveTimeInterval()));
        sb.append(", sessionServer=").append(getSessionServer());
        sb.append(')').append(Log.LINE_SEPARATOR);
        // Now put proxy information
        sb.append("proxyAddress=");
        // A null host prints "null" with no port, even though a fallback port is stored; the two
        // registrar blocks below follow the same rule.
        if (getProxyHost() != null) {
            sb.append(getProxyHost()).append(':').append(Integer.toString(getProxyPort()));
        } else {
            sb.append("null");
        }
        // we can't safe these string so don't log them
        sb.append(", user=").append("********");
        // The real values are never appended, whatever user and password hold.
        sb.append(", password=").append("********");
        sb.append(Log.LINE_SEPARATOR);
        sb.append("registrarAddress1=");
        if (getRegistrarHost1() != null) {
            sb.append(getRegistrarHost1()).append(':').append(Integer.toString(getRegistrarPort1()));
        } else {
            sb.append("null");
        }
        sb.append(", expired=").append(Integer.toString(getRegistrationTimeInterval()));

        sb.append(";  registrarAddress2=");
        if (getRegistrarHost2() != null) {
            sb.append(getRegistrarHost2()).append(':').append(Integer.toString(getRegistrarPort2()));
        } else {
            sb.append("null");
        }
        sb.append(Log.LINE_SEPARATOR);

        sb.append("mediaFilter=" + getMediaFilter()).append(", dtmfAvtPayloadType=" + getDtmfAvtPayloadType());
        sb.append(", transferWithRefer=" + getTransferWithRefer());
        sb.append(", ignoreRegistration=" + ignoreRegistration).append(", T1=" + T1);
        sb.append(", retryCount=" + retryCount).append(Log.LINE_SEPARATOR);
        sb.append("rejectNonTrustedMessages=" + rejectNonTrustedMessages).append(", holdType="
                + HoldType.toString(holdType));
        sb.append(", dropCallWithOneConnectionTimeoutSec=" + Integer.toString(dropCallWithOneConnectionTimeoutSec));
        sb.append(", disconnectConnectionFromIdleLineTimeoutSec="
                + Integer.toString(disconnectConnectionFromIdleLineTimeoutSec)).append(Log.LINE_SEPARATOR);

        return sb.toString();
    }

    @Override
    public boolean isDriverDTMF() {
        return driverDTMF;
    }

    /**
     * Manual entry point: loads a properties file from a fixed path, builds the configuration and
     * prints its toString. Any exception, including a construction failure, is printed to standard
     * error instead of being rethrown.
     */
    public static class UnitTest {
        private static final String CONFIG_FILE = "d:\\jasmin-2\\src\\com\\cisco\\jasmin\\impl\\ds\\config\\test1.conf";

        public static void main(String[] args) {
            try {
                Properties properties = new Properties();
                FileInputStream in = new FileInputStream(CONFIG_FILE);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                PropertiesConfigurationImpl pci = new PropertiesConfigurationImpl(properties);
                System.out.println(pci.toString());
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace(System.err);
            }
        }
    }
}
