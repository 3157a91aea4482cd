/*
 * Implements the SIP provider that sets up the SIP stack, tracks the lines and calls of one
 * provider, and follows a registration keepalive to move between in-service and out-of-service
 * states. init turns the properties into a Configuration and sets up transports. The first
 * provider also builds the static SIP stack objects that every ProviderImpl shares. init then
 * listens on the local port and either opens a Registration in CME mode or goes in service at
 * once. register, unregister and getLine need the IN_SERVICE state. Registration callbacks
 * (onSuccess, onFailure, onAuthenticationFailure, onTimeout) drive processInService and
 * processOutOfService, which fan the new state out to every line and call. shutdown tears
 * everything down and clears configuration, so a later init can run again.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.caffeine.stack.Version;
import com.cisco.jasmin.Call;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;
import com.cisco.jasmin.ProviderManager;
import com.cisco.jasmin.ProviderUnavailableException;
import com.cisco.jasmin.events.CallDroppedEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.events.ProviderEvent;
import com.cisco.jasmin.events.ProviderInServiceEvent;
import com.cisco.jasmin.events.ProviderOutOfServiceEvent;
import com.cisco.jasmin.events.ProviderShutdownEvent;
import com.cisco.jasmin.impl.AbstractProvider;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.config.PropertiesConfigurationImpl;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.log.LogAppender;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoReferenceIdHeader;
import com.cisco.jasmin.impl.ds.xml.XMLUtil;
import com.cisco.jasmin.mrcp.ping.SipPingHandler;
import com.cisco.jasmin.security.RandomKeyGenerator;
import com.cisco.sipstack.impl.SipTransactionManagerInitilizer;
import com.dynamicsoft.DsLibs.DsSdpObject.DsSdpMsg;
import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterface;
import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterfaceFactory;
import com.dynamicsoft.DsLibs.DsSipAuth.DsClientAuthManager;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogTable;
import com.dynamicsoft.DsLibs.DsSipDialog.DsSipInvitationManager;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipEventPackage;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriptionManager;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipTransportLayer;
import com.dynamicsoft.DsLibs.DsSipMime.DsMimeMultipartMixed;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipEventHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipHeaderInterface;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipMessageValidator;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;
import com.dynamicsoft.DsLibs.DsSipRefer.DsSipReferManager;
import com.dynamicsoft.DsLibs.DsUtil.DsConfigManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * Provider implementation
 * 
 */
public class ProviderImpl extends AbstractProvider implements Provider, RegistrationListener {

	/**
	 * Returned by getVersion and shown in toString.
	 */
	public static final String VERSION = "2.0(16)";
	public static final String NAME = "SIP";

	public static final DsByteString DS_TELEPHONY_EVENT_NAME = new DsByteString("telephone-event");

	/**
	 * Set only by the first provider's init and then shared by all providers through the getters.
	 */
	private static DsSipEventHeader telephonyEventHeader = null;
	private static DsSipEventPackage telephonyEventPackage = null;

	// static objects - they are shared between providers
	private static DsSipTransactionManager transactionManager = null;
	private static DsSipInvitationManager invitationManager = null;
	private static GenMessageHandler genMsgHandler = null;
	private static DsSipReferManager referManager = null;
	private static DsSipSubscriptionManager subscriptionManager = null;
	/**
	 * Created together with the shared transaction manager on the first init.
	 */
	private static LogAppender la = null;
	/**
	 * The first provider is passed to its constructor. Later providers are added through
	 * addProvider and taken out in shutdown.
	 */
	private static NewInvitationCallback newInvitationCallback = null;
	private static NewReferCallback newReferCallback = null;

	// Configuration objects
	private Map<String,LocalLineImpl> localLines = new TreeMap<String,LocalLineImpl>();
	
	/**
	 * DN to RemoteLineImpl, changed only through addRemoteLine and removeRemoteLine. getLine reads
	 * it but never stores into it.
	 */
	private final Map remoteLines = new HashMap(43);
	/**
	 * Null until init or setConfigForJunit runs, and null again after shutdown. init and
	 * setConfigForJunit use null as the "not yet initialised" test.
	 */
	private Configuration configuration = null;
	private final CallManager callManager = new CallManager(this);
	
	private RandomKeyGenerator randomKeyGenerator = null;

	private DsSipTransportType controlTransportType = null;
	private DsSipTransportType optionsTransportType = null;
	private DsSipTransportType subscriptionTransportType = null;
	private String userAgent = null;

	private Registration registration = null;
	/**
	 * Volatile because getReferenceId reads it without a lock. onSuccess sets it, and
	 * processOutOfService clears it so the next successful registration can bring the provider
	 * back in service.
	 */
	private volatile String referenceId = null;
	/**
	 * Call id (DsByteString) to the challenge handler for that call. The map is also the monitor
	 * that shutdown waits on until it empties.
	 */
	private final Map answererChallenges = new HashMap(7);
	private Timer timer = null;
	/**
	 * Null means acceptMessage lets every source through. It is set only when rejecting
	 * non-trusted messages is configured.
	 */
	private InetAddress trustedHost = null;
	/**
	 * Made lazily by schedule and shut down by shutdown.
	 */
	private ScheduledExecutorService sexs = null;
	
	// ID of the configured codec
	private int configureCodec = 0;
	
	/**
	 * Whether ringing is enabled.
	 * By default this value is set to "false" 
	 */
	private boolean ringingEnabled = false;

	/**
	 * store the information regarding SRTP is used or not.
	 */
	private boolean isSRTP = false;
	
	
	public boolean isSRTP() {
		return isSRTP;
	}

	public void setSRTP(boolean isSRTP) {
		this.isSRTP = isSRTP;
	}
	
	/**
	 * isSRTPFallBack is true, if SRTP can fall back to RTP
	 * by default it is false
	 */
	private boolean isSRTPFallBack = false;
	
	/**
	 * Function to get isSRTPFallBack 
	 * @return isSRTPFallBack 
	 * if SRTP can fall back to RTP it will return true.
	 */
	public boolean isSRTPFallBack() {
		return isSRTPFallBack;
	}

	
	/**
	 * Function to set the isSRTPFallBack
	 * @param isSRTPFallBack
	 */
	public void setSRTPFallBack(boolean isSRTPFallBack) {
		this.isSRTPFallBack = isSRTPFallBack;
	}


	// ------------------------------------------- CONSTRUCTORS ------------------------------------------------------
	public ProviderImpl() {
	}

	/*
	 * This method is for JUNIT 
	 */
	public void setConfigForJunit(Properties params,String dummyStr) {
		// The second argument must be exactly "Junit". Only the configuration is built here; no
		// SIP stack, transport or state is set up.
		if (!dummyStr.contentEquals("Junit")){
			throw new SecurityException("Illegal initialization");
		}
		System.out.println("Provider Impl initialization:");
		if (configuration != null) throw new SecurityException("provider already initialized");

		try {
			configuration = new PropertiesConfigurationImpl(params);
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged. Checked exceptions from the configuration
			// are reported as NullPointerException.
			throw e;
		} catch (Exception e) {
			throw new NullPointerException("something wrong in config data");
		}
		System.out.println("Configuration:"+configuration.getLocalHost()+':'+configuration.getLocalPort());

	}

	public String getName() {
		return NAME;
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * This method initializes the provider. It can only be called once for each
	 * provider instance.
	 * <p>
	 * @param params The initialization parameters for the provider.
	 * <p>
	 * @throws ProviderUnavailableException If the provider could not be properly initialized.
	 */
	public synchronized void init(Properties params) throws ProviderUnavailableException {
		// A second init on the same instance is rejected until shutdown has set configuration back
		// to null.
		if (params == null) {
			throw new NullPointerException("illegal null params");
		}

		if (configuration != null) {
			throw new SecurityException("provider already initialized");
		}

		try {
			// Any failure while parsing the properties is logged and surfaces as
			// ProviderUnavailableException, with configuration still null.
			configuration = new PropertiesConfigurationImpl(params);
		} catch (Exception e) {
			Log.log("PROVIDER_INITIALIZATION_ERROR", new Object[] { e });
			throw new ProviderUnavailableException(e);
		}

		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(toString() + " init" + Log.LINE_SEPARATOR + configuration.toString());
			Log.debug(getName() + " Provider: use local Address " + configuration.getLocalHost() + ':' + configuration.getLocalPort());
		}

		// A provider initialised again after shutdown gets a new timer and executor on first use,
		// since shutdown stopped the old ones.
		timer = null;
		sexs = null;

		// init XMLUtil
		XMLUtil.init();

		// getTransportType accepts only "tcp" or "udp", in any case. Another value throws
		// IllegalArgumentException here, outside the try below, so it is not wrapped in
		// ProviderUnavailableException.
		String transport = configuration.getControlTransport();
		controlTransportType = getTransportType(transport);

		// The options transport is normalised so getTransportType cannot fail. For example, null
		// or "" becomes TCP, "udp" stays UDP, and "tls" becomes TCP.
		transport = configuration.getOptionsTransport();
		if (transport == null || transport.isEmpty()) {
			transport = "TCP"; // default to TCP if not configured
			Log.debug("optionsTransport defaulting to TCP as it is not initialized");
		}
		
		if (!transport.equalsIgnoreCase("UDP")) {
			transport = "TCP"; // anything other than UDP is treated as TCP
		}
		
		optionsTransportType = getTransportType(transport);

		// Unlike the options transport there is no default, so a missing subscription transport
		// throws NullPointerException from getTransportType.
		transport = configuration.getSubscriptionTransport();
		subscriptionTransportType = getTransportType(transport);

		// INIT STATIC PART
		try {
			DsSipTransportLayer transportLayer = null;

			// The transaction manager and the objects created below are static and shared by every
			// ProviderImpl. Only the first provider to initialise creates them and registers the
			// INFO, OPTIONS and MESSAGE handlers. Later providers reuse the transport layer,
			// add themselves to the shared invitation callback and install their own challenge
			// handler factory, since the challenge handlers are kept per provider.
			if (transactionManager == null) {
				la = new LogAppender();

				// use INIT class to handle initialization
				transactionManager = SipTransactionManagerInitilizer.getSipTransactionManager();
				transportLayer = DsSipTransactionManager.getTransportLayer();
				newInvitationCallback = new NewInvitationCallback(this);
				invitationManager = DsSipInvitationManager.getInstance(transactionManager, newInvitationCallback);
				subscriptionManager = DsSipSubscriptionManager.getInstance(transactionManager);
				telephonyEventHeader = new DsSipEventHeader(DS_TELEPHONY_EVENT_NAME);
				telephonyEventPackage = DsSipEventPackage.add(DS_TELEPHONY_EVENT_NAME, 0L, 0L, false, (short) 3);

				// INFO requests go to the invitation manager, while OPTIONS and MESSAGE go to the
				// one shared GenMessageHandler.
				transactionManager.setRequestInterface(invitationManager, "INFO");

				genMsgHandler = new GenMessageHandler();
				transactionManager.setRequestInterface(genMsgHandler, "OPTIONS");
				transactionManager.setRequestInterface(genMsgHandler, "MESSAGE");

				// Extension validation is switched off for the whole stack, because the validator
				// setting is static.
				DsSipMessageValidator.setValidateExtensions(false);
				// Installs a factory whose handlers look up this provider's answererChallenges
				// map. Every init repeats this.
				DsClientAuthManager.init(new AnswerChallengeHandlerFactory());

							    registerContentTypes();

			} else {
				transportLayer = DsSipTransactionManager.getTransportLayer();
				// Providers after the first join the shared callback instead of building a new
				// invitation manager.
				if (newInvitationCallback == null) newInvitationCallback = new NewInvitationCallback(this);
				newInvitationCallback.addProvider(this);
				DsClientAuthManager.init(new AnswerChallengeHandlerFactory());
			}

			// process parameters
			processT1(configuration.getT1());
			processRetryCount(configuration.getRetryCount());
			CallImpl.init(configuration);

			userAgent = configuration.getLocalUserAgent();

			// init control transport
			InetAddress localHost = InetAddress.getByName(configuration.getLocalHost());
			if (Log.isEnabled(Log.DEBUG))
				Log.debug(getName() + " Provider: " + controlTransportType.toString() + " control transport listen on " + localHost.getHostAddress() + ':' + configuration.getLocalPort());
			// Listens on the configured local port, bound to the resolved local address.
			transportLayer.listenPort(configuration.getLocalPort(), 2, localHost);

			// Each init makes and initialises a new generator, which replaces any one set through
			// setRandomKeyGenerator.
			randomKeyGenerator = new RandomKeyGenerator();
			randomKeyGenerator.init();
			
			// Filtering needs a proxy host to compare against. A null host throws
			// NullPointerException, which the RuntimeException catch wraps as
			// ProviderUnavailableException.
			if (configuration.isRejectNonTrustedMessages()) {
				String proxyHost = configuration.getProxyHost();

				if (proxyHost == null) {
					throw new NullPointerException("can not RejectNonTrustedMessages - illegal null proxyHost");
				}

				trustedHost = InetAddress.getByName(proxyHost);
				if (Log.isEnabled(Log.DEBUG))
					Log.debug(getName() + " Provider: Accept messages ONLY from " + proxyHost + '[' + trustedHost.getHostAddress() + ']');
			}

			// In CME mode the provider reaches IN_SERVICE only later, when onSuccess receives a
			// response with a reference id. Other modes go in service here.
			if (configuration.getMode() == Configuration.Mode.CME) {
				openKeepaliveSession();
			} else {
				setState(new ProviderInServiceEvent(this, "Not in CME mode"));
			}
		} catch (RuntimeException re) {
			Log.log("PROVIDER_INITIALIZATION_ERROR", new Object[] { re });
			throw new ProviderUnavailableException(re);
		} catch (Exception e) {
			Log.log("PROVIDER_INITIALIZATION_ERROR", new Object[] { e });
			throw new ProviderUnavailableException(e);
		}

		// pass transport settings to the OPTIONS ping handler
		SipPingHandler instance = SipPingHandler.getInstance();
		if (null != instance) {
			// The OPTIONS ping handler uses the normalised options transport, while the RAI
			// handler below uses the control transport.
			instance.setTransportType(optionsTransportType.getAsInt());
			instance.setLocalHost(configuration.getLocalHost());
			instance.setLocalPort(configuration.getLocalPort());
		}
		
		SipRaiMessageHandler raiHandler = SipRaiMessageHandler.getInstance();
		if (null != raiHandler) {
			raiHandler.setTransportType(controlTransportType.getAsInt());
			raiHandler.setLocalHost(configuration.getLocalHost());
			raiHandler.setLocalPort(configuration.getLocalPort());
		}

	}

	private void registerContentTypes() {
		DsMimeMultipartMixed.registerType();
		DsSdpMsg.registerType();
	}
	
	/**
	 * Steps run in this order: destroy lines, drop calls, stop the timer, close the keepalive,
	 * wait for pending challenges, stop the executor, then deregister and clear configuration.
	 */
	public void shutdown() {
		if (Log.isEnabled(Log.DEBUG))
			Log.debug(getName() + " Provider: shutting down, localLines=" + localLines.size() + ", remoteLines=" + remoteLines.size() + ", calls=" + callManager.getCallNumber() + ", acSize=" + answererChallenges.size());

		// A false result from setState stops the shutdown before anything is torn down.
		if (setState(new ProviderShutdownEvent(this, "shutdown")) == false) {
			return;
		}

		List allLines = null;
		// destroy lines
		synchronized ( this) {
			// The lines are snapshot and the maps cleared under the lock, but destroy runs outside
			// it. Line callbacks can then take the provider lock without running into this thread.
			allLines = getAllLines();
			localLines.clear();
			remoteLines.clear();
		}

		if (allLines != null) {
			// destroy lines outside sync block
			Iterator i = allLines.iterator();
			while (i.hasNext()) {
				AbstractLine aLine = (AbstractLine) i.next();
				aLine.destroy(LineOutOfServiceEvent.Cause.SHUTDOWN);
			}
		}

		// drop all calls
		callManager.dropAllCalls(CallDroppedEvent.Cause.SHUTDOWN);

		if (timer != null) {
			timer.cancel();
		}

		// The 100 ms pause comes before the CME registration is unregistered.
		if (configuration.getMode() == Configuration.Mode.CME) {
			try {
				Thread.sleep(100l);
			} catch (InterruptedException e) {
			}
			closeKeepaliveSession();
		}

		// remove this provider from the invitation callback; referManager is left untouched
		newInvitationCallback.removeProvider(this);
		if (la != null && referManager != null) {
		}

		long t = System.currentTimeMillis();
		synchronized ( answererChallenges) {
			// Waits in 2 s steps for removeAnswerChallenge to empty the map. Elapsed time is
			// checked after each wait, so with a map that never empties the checks see about 2000,
			// 4000 and then 6000 ms, and the loop logs a timeout and gives up after roughly 6 s.
			while (answererChallenges.size() != 0) {
				try {
					answererChallenges.wait(2000);
				} catch (InterruptedException e) {
				}

				if (System.currentTimeMillis() - t > 5000) {
					Log.log("PROVIDER_SHUTDOWN_TIMEOUT");

					break;
				}
			}
		}

		// sexs is reset by the next init, so until then schedule fails with
		// RejectedExecutionException.
		if (sexs != null) {
			sexs.shutdown();
		}

		// printFinalStatistics adds another fixed 500 ms pause.
		printFinalStatistics();

		// remove provider from providers Map
		ProviderManager.removeProvider(getClass().getName());

		// Clearing configuration is what lets init be called again on this instance.
		configuration = null;
	}

	/**
	 * Registering a DN that already has an exact map entry does nothing. line.register() runs
	 * before put, so if it throws, the map is left unchanged.
	 */
	public synchronized void register(String dn) {
		if (dn == null) throw new NullPointerException("illegal null dn");
		if (getState() != Provider.State.IN_SERVICE) throw new IllegalStateException("Provider.state = " + Provider.State.toString(getState()));

		LocalLineImpl line = localLines.get(dn);

		if (line != null) {
			return;
		}

		line = new LocalLineImpl(this, dn);
		line.register();
		localLines.put(dn, line);

	}

	/**
	 * Unregistering an unknown DN does nothing. A known line is removed first and then destroyed.
	 */
	public synchronized void unregister(String dn) {
		if (dn == null) throw new NullPointerException("illegal null dn");
		if (getState() != Provider.State.IN_SERVICE) throw new IllegalStateException("Provider.state = " + Provider.State.toString(getState()));

		LocalLineImpl line = localLines.remove(dn);
		if (line == null) {
			return;
		}
		line.destroy(LineOutOfServiceEvent.Cause.LINE_UNREGISTERED);
	}

	/**
	 * set configured codec in provider
	 * @param codec
	 * configured codec id  
	 */
	public synchronized void setConfiguredCodec(int codec){
		configureCodec = codec;
	}

	/**
	 * @return configured codec in provider 
	 */
	public synchronized int getConfiguredCodec(){
		return configureCodec;
	}

	/**
	 * set the boolean value for ringingEnabled 
	 *            when its value is "true" then Ringing is enabled else disabled
	 */
	@Override
	public void setRingingEnabled(boolean value) {
		ringingEnabled = value;
	}

	/**
	 * @return boolean value for ringingEnabled 
	 *            when it returns "true", it means Ringing is enabled
	 */
	public boolean getRingingEnabled() {
		return ringingEnabled;
	}
	/**
	 * If Provider is in service,
	 * will return the matching registered local Line, an already known remote Line,
	 * or a new remote Line.
	 * <p>
	 * <p>
	 * @param dn The directory number of line you are looking for.
	 * <p>
	 * @return Return registered local or remote jasmin line.
	 */
	public synchronized Line getLine(String dn) {
		// Local lines take precedence, including local lines matched by pattern, then known remote
		// lines. Otherwise a new RemoteLineImpl is returned without being stored in remoteLines.
		if (dn == null) throw new NullPointerException("illegal null dn");

		if (getState() != Provider.State.IN_SERVICE) throw new IllegalStateException("Provider.state = " + Provider.State.toString(getState()));

		Line line = getLocalLine(dn);

		if (line != null) return line;

		line = (Line) remoteLines.get(dn);
		if (line != null) return line;

		line = new RemoteLineImpl(this, dn);
		return line;
	}

	public synchronized LocalLineImpl getLocalLine(String dn) {
		if (dn == null) {
			throw new NullPointerException("illegal null dn");
		}
		// Despite the name, findExactDNMatch falls back to the best pattern match when no key
		// equals the DN.
		return findExactDNMatch(dn);
	}
	
	/**
	 * Not synchronized itself. It walks localLines in map order, so callers should hold the
	 * provider lock.
	 */
	public LocalLineImpl findExactDNMatch(String dn) {
	LocalLineImpl localLine = null;
	int maxCharMatch = -1;
	int numMatch = 0;
	
	
	if (localLines == null) {
		return localLine;
	}
	
	Set<Map.Entry<String, LocalLineImpl>> entrySet = localLines.entrySet();
	
	// An equal key ends the search at once. Otherwise the pattern with the highest count wins, and
	// on a tie the earlier key in iteration order is kept because the test is strictly greater. A
	// result of -1 can never beat the starting -1, so the method returns null when nothing
	// matches.
	for (Map.Entry<String, LocalLineImpl> entry : entrySet) {
		String key = entry.getKey();
		if (key == null) {
			continue;
		} else if (key.equals(dn)) {
			// Exact match to a DID
			localLine = entry.getValue();
			break;
		} else {
			numMatch = triggerPatternMatch(dn.toCharArray(), key.toCharArray());
			if (numMatch > maxCharMatch) {
				// Pattern match to a DID
				localLine = entry.getValue();
				maxCharMatch = numMatch;
			}
		}
	}
	
	return localLine;
	}
	
	/**
	 * This function is used for pattern match. It takes in the dnToMatch and pattern to match and returns the number of
	 * exactly matched characters if the dnToMatch conforms to the pattern basis the rules used for trigger pattern matching on DS
	 * OR returns -1 if it does not
	 */
	
	public int triggerPatternMatch(char[] stringToMatch, char[] patternToMatchWith) {
	    // Returns how many pattern positions matched before the end or a wildcard, or -1 on a
	    // mismatch. For example, with DN "5551234", pattern "555>" counts three matches, then
	    // breaks on '>' and returns 3. "555...." returns 7 because '.' counts as a match. "55512"
	    // returns -1 because the DN is longer and the pattern has no wildcard. "555*" against DN
	    // "555" returns 3.
	    boolean matches = true;
	    
	    boolean wildcardMatch = false;
	    
	    char patternChar, dnChar;
	    int pos=0;
	    int numCharMatches = 0;
	    
	    
    	try {
		    while (pos < patternToMatchWith.length) {
		 
		    	patternChar = patternToMatchWith[pos];
		    	
			    // When the pattern is longer than the DN and the next pattern character is not a
			    // wildcard, reading stringToMatch[pos] throws. The catch below turns that into -1,
			    // so "5551" against DN "555" gives -1.
			    if (pos > stringToMatch.length) {
			            // We have run out of digits to test against
			    		// We hit pattern EOL
			            break;
			        
			    } else if ((pos == stringToMatch.length) && wildcardMatcher(patternChar)) {
			    	wildcardMatch = true;
			    	break;			    		
			    }
			    
			    
			    
				dnChar = stringToMatch[pos];
				pos++;
				
				// Because matcher also accepts '.' and 'X', those positions add to the count just
				// like exact digits.
				if (matcher(patternChar,dnChar)) {
					++numCharMatches;
					continue;
			    } else if (anyDigitMatcher(patternChar)) {
					continue;
			    } else if (wildcardMatcher(patternChar)) {
		    		wildcardMatch = true;   // We got a wildcard
			    	break;			    		
			    	
		    	} else { 
		    		// The loop carries on after a mismatch, but the method will return -1 whatever
		    		// follows.
		    		matches = false;
				}    
	    	} //End While
		    // A DN longer than the pattern matches only if a wildcard ended the loop.
		    if ((wildcardMatch == false) && (stringToMatch.length > patternToMatchWith.length)) {
		            // We got all the way through the pattern and we still haven't
		            // got to the end of the digit string of the pattern is not one
		            // ending with a wildcard - no match
		            matches = false;
		    }
		    
		    
    	} catch (Throwable t) {
    		matches = false;
    	}	
	    
	    
		 return matches?numCharMatches:-1;
	}
	
	
	private boolean matcher(char patternChar, char dnChar) {
		// '.' and 'X' match any single character.
		return ((patternChar == dnChar) || (patternChar == '.') || (patternChar == 'X'));
	}
	
	private boolean anyDigitMatcher(char patternChar) {
		return ((patternChar == '.') || (patternChar == 'X'));
	}
	
	private boolean wildcardMatcher(char patternChar) {
	    // Any of '>', '*', '!' or 'T' accepts the rest of the DN, including nothing.
	    return ((patternChar == '>') || (patternChar == '*') || (patternChar == '!') || (patternChar == 'T'));
	}
	
	/**
	 * Always builds a new line without looking in remoteLines or checking the provider state.
	 */
	public Line getRemoteLine(String dn) {
		if (Log.isEnabled(Log.DEBUG3)) {
			Log.debug3("ProviderImpl:getRemoteLine: Creating remote line for dn:" + dn);
		}
		return new RemoteLineImpl(this, dn);	
	}
	
	// methods for remote lines
	synchronized boolean addRemoteLine(RemoteLineImpl line) {
		// Returns true when the line was added and false when this same instance is already
		// stored. A different line under the same DN throws IllegalArgumentException, so there is
		// at most one RemoteLineImpl per DN.
		if (line == null) {
			throw new NullPointerException("illegal null line");
		}
		Object tmp = remoteLines.get(line.getDN());
		if (tmp == null) {
			remoteLines.put(line.getDN(), line);
			return true;
		} else if (tmp == line) {
			return false;
		} else {
			throw new IllegalArgumentException(getName() + "-Provider can not add " + line + " because " + tmp + " already exists");
		}
	}

	synchronized boolean removeRemoteLine(RemoteLineImpl line) {
		if (line == null) {
			throw new NullPointerException("illegal null line");
		}
		// Removes whatever is stored under the DN. The result tells whether that entry was this
		// exact line.
		return remoteLines.remove(line.getDN()) == line;
	}

	public Call createCall() {
		return new CallImpl(this, Call.Type.UNKNOWN);
	}

	public Call getCall(Call.CallId callId) {
		if (callId == null) throw new NullPointerException("illegal null callId");
		return callManager.getCallByGlobalCallId(callId.getGlobalCallId());
	}

	public Call getCall(String globalCallId) {
		if (globalCallId == null) throw new NullPointerException("illegal null globalCallId");

		return callManager.getCallByGlobalCallId(globalCallId);
	}

	public Call getCall(int localSequentialNumber) {
		return callManager.getCallByLocalSequentialNumber(localSequentialNumber);
	}

	public Call[] getActiveCalls() {
		return callManager.getActiveCalls();
	}

	public String toString() {
		return "Jasmin-" + getName() + "-Provider, version=" + getVersion() + "; based on " + Version.getProductName() + ", version=" + Version.getVersionNumberAsString();
	}

	public CallManager getCallManager() {
		return callManager;
	}

	/**
	 * Exceptions thrown while the event is delivered are logged and not passed on to the caller.
	 */
	protected void dispatchEvent(ProviderListener listener, ProviderEvent event) {

		if (listener == null) throw new NullPointerException("illegal null listener");

		if (event == null) throw new NullPointerException("illegal null event");

		if (event.getProvider() != this) throw new IllegalArgumentException("illegal event provider" + event.getProvider());

		if (Log.isEnabled(Log.DEBUG2)) Log.debug2(getName() + "-Provider try to dispatch event " + event + " to " + listener);

		try {
			event.dispatch(listener);
		} catch (Exception e) {
			Log.log("PROVIDER_DISPATCH_EVENT_ERROR", new Object[] { event, listener, e });
		}

	}

	private DsSipTransportType getTransportType(String transport) {
		if (transport == null) throw new NullPointerException("Illegal null transport");

		// Whitespace is trimmed and case is ignored, so " UDP " gives T_UDP. Any other text throws
		// IllegalArgumentException.
		transport = transport.trim();

		if ("tcp".equalsIgnoreCase(transport)) return DsSipTransportType.T_TCP;

		if ("udp".equalsIgnoreCase(transport)) return DsSipTransportType.T_UDP;

		throw new IllegalArgumentException("Unknown transport " + transport);
	}

	/**
	 * Verifies the address against the configured proxy host and port.
	 * <p>
	 * @param address
	 * @return
	 */
	public String verifyAddress(String address) {
		// Reads configuration, so it throws NullPointerException before init and after shutdown.
		return SipUtil.verifyAddress(address, configuration.getProxyHost(), configuration.getProxyPort());
	}

	public DsSipTransportType getControlTransportType() {
		return controlTransportType;
	}

	public DsSipTransportType getSubscriptionTransportType() {
		return subscriptionTransportType;
	}

	public DsSipEventHeader getTelephonyEventHeader() {
		return telephonyEventHeader;
	}

	public DsSipEventPackage getTelephonyEventPackage() {
		return telephonyEventPackage;
	}

	public final Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void addCommonHeaders(DsSipMessage message, String gcId) throws DsSipParserException,
				DsSipParserListenerException {
		SipUtil.addCommonHeaders(message, gcId, this.userAgent);
	}

	/**
	 * A null sessionId throws NullPointerException, and an empty one adds no headers.
	 */
	public void addAdditionalHeaders(DsSipMessage message, String sessionId) {
		if (sessionId.isEmpty() == false)
			SipUtil.addAdditionalHeaders(message, sessionId);
	}

	String getReferenceId() {
		return referenceId;
	}

	synchronized Timer getTimer() {
		// Created lazily as a daemon timer, so it does not keep the JVM alive. shutdown cancels it
		// and the next init clears the field, so until then scheduling on the returned timer
		// throws IllegalStateException.
		if (timer == null) {
			timer = new Timer("Jasmin-SIP-Provider-Timer", true);
		}
		return timer;
	}

	/**
	 * All five keepalive values must be present and positive, or the provider refuses to start.
	 * This provider is passed as both owner and RegistrationListener, so the Registration's
	 * results come back through onSuccess, onFailure, onAuthenticationFailure and onTimeout.
	 */
	private synchronized void openKeepaliveSession() throws ProviderUnavailableException {
		// get/check keep alive parameters
		String host = configuration.getProxyHost();
		int port = configuration.getProxyPort();
		String controllerName = configuration.getControllerName();
		String sessionServer = configuration.getSessionServer();
		int keepAliveTimeInterval = configuration.getKeepAliveTimeInterval();
		
		if (host == null || port <= 0 || controllerName == null || sessionServer == null || keepAliveTimeInterval <= 0) {
			Log.log("PROVIDER_INVALID_KEEPALIVE_PARAMS", new Object[] { host, port, controllerName, sessionServer, keepAliveTimeInterval });
			throw new ProviderUnavailableException("PROVIDER_INVALID_KEEPALIVE_PARAMS");
		}


		registration = new Registration(this, this, host, port, controllerName, keepAliveTimeInterval, configuration.getUser(), configuration.getPassword(), sessionServer);

		registration.register(true);

	}

	/**
	 * Safe to call when no registration exists, for example after onFailure has cleared it.
	 */
	private synchronized void closeKeepaliveSession() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * A second handler for the same call id replaces the first.
	 */
	public void addAnswerChallenge(DsByteString callId, DsAnswerChallengeInterface answerChallenge) {
		if (callId == null) {
			throw new NullPointerException("illegal null callId");
		}
		if (answerChallenge == null) {
			throw new NullPointerException("illegal null callId");
		}

		synchronized ( answererChallenges) {
			answererChallenges.put(callId, answerChallenge);
		}
	}

	/**
	 * Removing the last entry wakes any shutdown that is waiting on the map.
	 */
	public void removeAnswerChallenge(DsByteString callId) {
		if (callId == null) {
			throw new NullPointerException("illegal null callId");
		}

		synchronized ( answererChallenges) {
			answererChallenges.remove(callId);
			// wake up a shutdown waiting for pending challenges
			if (answererChallenges.size() == 0) answererChallenges.notifyAll();
		}
	}

	// handle event from registration
	private void processOutOfService(int cause, Object source) {

		List allLines;

		synchronized ( this) {
			referenceId = null;

			int state = getState();
			if (state == Provider.State.SHUTDOWN) {
				return;
			}

			allLines = getAllLines();
			int size = (allLines != null ? allLines.size() : 0);

			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(getName() + "-Provider process OutOfService, allLinesSize=" + size);
			}
			setState(new ProviderOutOfServiceEvent(this, cause, source));
		}

		// drop all calls from this provider
		callManager.dropAllCalls(CallDroppedEvent.Cause.PROVIDER_OUT_OF_SERVICE);

		if (allLines != null) {
			// change out of service for local/remote line
			Iterator i = allLines.iterator();
			while (i.hasNext()) {
				AbstractLine aLine = (AbstractLine) i.next();
				aLine.providerOutOfService(LineOutOfServiceEvent.Cause.PROVIDER_OUT_OF_SERVICE, source);
			}
		}
	}

	/**
	 * Acts only in OUT_OF_SERVICE, so repeated success callbacks do not notify the lines again.
	 */
	private void processInService(Object source) {
		List allLines;

		synchronized ( this) {
			int state = getState();
			if (state != Provider.State.OUT_OF_SERVICE) {
				return;
			}

			allLines = getAllLines();

			int size = (allLines != null ? allLines.size() : 0);

			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(getName() + "-Provider process InService, allLinesSize=" + size);
			}

			setState(new ProviderInServiceEvent(this, source));
		}

		if (allLines != null) {
			// change in service for local/remote line
			Iterator i = allLines.iterator();
			while (i.hasNext()) {
				AbstractLine aLine = (AbstractLine) i.next();
				aLine.providerInService();
			}
		}
	}

	/**
	 * Returns null rather than an empty list when there are no lines, and every caller checks for
	 * null. Local lines come before remote ones.
	 */
	private synchronized List getAllLines() {
		int size = localLines.size() + remoteLines.size();
		if (size == 0) {
			return null;
		}
		List allLines = new ArrayList(size);
		allLines.addAll(localLines.values());
		allLines.addAll(remoteLines.values());
		return allLines;
	}

	/**
	 * The 500 ms sleep comes before the challenge map and dialog tables are read for the final
	 * log.
	 */
	private void printFinalStatistics() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		int acSize = answererChallenges.size();
		if (acSize != 0) {
			Log.log("Provider Shutdown, acSize=" + acSize + ' ' + answererChallenges);
		}

		DsSipDialogTable dialogTable = DsSipInvitationManager.getDialogTable();
		printDialogInfo("Invite", dialogTable);

		if (subscriptionManager != null) {
			dialogTable = subscriptionManager.getDialogs();
			printDialogInfo("Subscription", dialogTable);
		}

	}

	/**
	 * Dialog details are logged only at DEBUG level, but dump() is built either way.
	 */
	private void printDialogInfo(String name, DsSipDialogTable dialogTable) {
		if (name == null || dialogTable == null) {
			return;
		}
		if (dialogTable != null) {
			Set keySet = dialogTable.keySet();
			int size = keySet.size();
			String dump = dialogTable.dump();
			if (Log.isEnabled(Log.DEBUG)) {
				Log.debug(getName() + "-Provider Final Statistics for " + name + ": DialogTable: size=" + size + "; dump=" + dump);
			}

		}
	}

	/**
	 * With a trusted host configured, a message is accepted only when its source InetAddress
	 * equals that host's resolved address. Other messages are rejected, and the reason is logged
	 * at DEBUG level.
	 */
	boolean acceptMessage(InetAddress sourceAddress, DsSipMessage message) {
		if (sourceAddress == null) {
			throw new NullPointerException("illegal null sourceAddress");
		}

		// Provider do NO reject messages
		if (trustedHost == null) {
			return true;
		}
		// destination host from proxyHost parameter is not null
		boolean accept = trustedHost.equals(sourceAddress);

		if (accept) {
			return true;
		}
		// something wrong !
		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(getName() + "-Provider: reject message from " + sourceAddress.getHostAddress() + " because trustedHost is " + trustedHost.getHostAddress() + Log.LINE_SEPARATOR + message);
		}
		return false;
	}

	// RegistrationListener methods 

	public void onSuccess(DsSipResponse response) {
		if (getState() == Provider.State.SHUTDOWN) {
			return;
		}

		// The reference id comes from the SipCiscoReferenceIdHeader of the registration response.
		String refId = null;

		DsSipHeaderInterface refIdHeader = response.getHeader(SipCiscoReferenceIdHeader.sToken);
		if (refIdHeader != null) {
			DsByteString dsTmp = refIdHeader.getValue(); 
			if (dsTmp != null) {
				refId = dsTmp.toString();
			}
		}

		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(getName() + "Provider:  process onRegistrationSuccess: msg.refId=" + refId + ", this.refId=" + referenceId + ", state=" + Provider.State.toString(getState()));
		}
		// A response without an id only changes the state, and does not drop calls or notify lines
		// as processOutOfService would.
		if (refId == null) {
			Log.log("PROVIDER_NO_REFERENCE_ID_IN_RESPONSE", new Object[] { response });
			setState(new ProviderOutOfServiceEvent(this, ProviderOutOfServiceEvent.Cause.IMPLEMENTATION_ERROR, response));
			return;
		}

		// here refId is not null
		if (referenceId != null) {
			if (refId.equals(referenceId)) {
				// do nothing
				return;
			} else {
				// error - reference Id change without out of service !!
				if (Log.isEnabled(Log.DEBUG)) {
					Log.debug("RefId changed without provider go OUT_OF_SERVICE, old=" + referenceId + ", new=" + refId);
				}
				processOutOfService(ProviderOutOfServiceEvent.Cause.HEARTBEAT_FAILURE, "Change of ref Id");
				return;
			}
		}

		// here this.refId == null && refId != null
		referenceId = refId;

		if (Log.isEnabled(Log.DEBUG)) Log.debug(getName() + "Provider:  set referenceId=" + refId);

		processInService(response);
	}

	public void onFailure(Object source) {
		if (getState() == Provider.State.SHUTDOWN) {
			return;
		}

		if (source == null) {
			source = "Registration error";
		}
		Log.log("REGISTRATION_ERROR", new Object[] { this, source });
		processOutOfService(ProviderOutOfServiceEvent.Cause.REGISTRATION_ERROR, source);

		synchronized ( this) {
			// The registration is dropped after a failure, and nothing here opens a new one.
			registration = null;
		}
	}

	public void onAuthenticationFailure() {
		if (getState() == Provider.State.SHUTDOWN) { return; }

		String source = "Authentication error";

		Log.log("REGISTRATION_ERROR", new Object[] { this, source });
		processOutOfService(ProviderOutOfServiceEvent.Cause.REGISTRATION_ERROR, source);

		synchronized ( this) {
			registration = null;
		}
	}

	/**
	 * Has no SHUTDOWN check of its own, but processOutOfService returns early in that state.
	 */
	public void onTimeout() {
		// due to timeout
		processOutOfService(ProviderOutOfServiceEvent.Cause.HEARTBEAT_FAILURE, "RegistrationTimeout");
	}

	/**
	 * Only the two keys below are accepted, and value must be an Integer. A null value throws
	 * NullPointerException, and another type throws ClassCastException.
	 */
	public void setProperty(String key, Object value) {
		if (key == null) throw new NullPointerException("illegal null key");

		if (Log.isEnabled(Log.DEBUG))
			Log.debug(getName() + " Provider.setProperty, key=" + key + ", value=" + value);

		if ("com.cisco.jasmin.impl.ds.config.T1".equals(key)) {
			Integer t1 = (Integer) value;
			processT1(t1.intValue());

		} else if ("com.cisco.jasmin.impl.ds.config.retryCount".equals(key)) {
			Integer rc = (Integer) value;
			processRetryCount(rc.intValue());
		} else {
			throw new IllegalArgumentException("illegal or not supported key " + key);
		}

	}

	private void processT1(int t1) {
		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(getName() + " Provider: set T1=" + t1);
		}
		if (t1 > 0) {
			DsConfigManager.setTimerValue((byte) 0, t1);
		}
	}

	private void processRetryCount(int retryCount) {
		if (Log.isEnabled(Log.DEBUG)) {
			Log.debug(getName() + " Provider: set retryCount=" + retryCount);
		}
		// The same count is applied to all three retry settings, and a value of zero or less
		// changes none of them.
		if (retryCount > 0) {
			DsConfigManager.setRetryCount((byte) 0, retryCount);
			DsConfigManager.setRetryCount((byte) 1, retryCount);
			DsConfigManager.setRetryCount((byte) 2, retryCount);
		}
	}

	/**
	 * Builds a two-thread scheduled pool on first use. After shutdown the pool is shut down but
	 * the field stays set, so until the next init clears it, schedule throws
	 * RejectedExecutionException.
	 */
	synchronized void schedule(Runnable command, long delay, TimeUnit unit) {
		if (sexs == null) {
			sexs = Executors.newScheduledThreadPool(2);
		}
		sexs.schedule(command, delay, unit);

	}

	/**
	 * Returns the live map, not a copy. findExactDNMatch breaks ties by the iteration order of
	 * whatever map is set here.
	 */
	public Map<String, LocalLineImpl> getLocalLines() {
		return localLines;
	}

	public void setLocalLines(Map<String, LocalLineImpl> localLines) {
		this.localLines = localLines;
	}
	
	/**
	 * One instance is made per call through the factory. It delegates to the handler that
	 * addAnswerChallenge registered for the request's call id, and returns null when none is
	 * registered.
	 */
	private class AnswerChallengeHandler implements DsAnswerChallengeInterface {
		AnswerChallengeHandler() {
		}

		// delegates to the challenge handler registered for the request's call id
		public synchronized DsSipCredentialsInfo answerChallenge(DsSipChallengeInfo challenge, DsSipRequest request) {


			DsByteString callId = request.getCallId(); 
			DsAnswerChallengeInterface impl = null;
			synchronized ( answererChallenges) {
				impl = (DsAnswerChallengeInterface) answererChallenges.get(callId);
			}
			if (impl != null) {
				return (impl.answerChallenge(challenge, request));
			} else {
				if (Log.isEnabled(Log.DEBUG))
					Log.debug("NOT FOUND answerChallenge for request (" + request.getMethod() + ' ' + request.getFromHeader() + ", " + callId + ", " + request.getCSeqNumber() + ')');
				return null;
			}
		}

	}

	private class AnswerChallengeHandlerFactory implements DsAnswerChallengeInterfaceFactory {
		AnswerChallengeHandlerFactory() {
		}

		/**
		 * A new handler is returned for every call. All of them share the answererChallenges map
		 * of the provider that created the factory.
		 */
		public DsAnswerChallengeInterface getInstanceForACall() {

			return new AnswerChallengeHandler();
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.jasmin.Provider#setShutdownInprogress()
	 */
	@Override
	public void setShutdownInprogress(boolean value) {
		// Acts on the static shared handlers, so the flag applies to every provider that uses
		// them. Before any init has run, these fields are null.
		newInvitationCallback.setShutdownInprogress(value);
		genMsgHandler.setShutdown(value);
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.jasmin.Provider#setOverloadState()
	 */
	@Override
	public void setOverloadState(boolean overloadState) {
		// Also changes the shared invitation callback, not just this provider.
		newInvitationCallback.setOverloadState(overloadState);
	}

	public RandomKeyGenerator getRandomKeyGenerator() {
		return randomKeyGenerator;
	}

	public void setRandomKeyGenerator(RandomKeyGenerator randomKeyGenerator) {
		this.randomKeyGenerator = randomKeyGenerator;
	}
}
