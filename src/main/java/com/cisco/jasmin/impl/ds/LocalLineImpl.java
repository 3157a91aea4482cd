package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.events.LineEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

/**
 * implementation of the local Line, which is managed by the local Provider.
 */
public class LocalLineImpl extends AbstractLine implements Line, RegistrationListener {
    
    /**
     * wildcard DN. When this DN is used in constructor, it means that Line doesn't have any dn.
     * In this case the local host and port are used as address.
     * This Line never registers.
     */
    public static final String WILDCARD_DN = "*";    
    
    /**
     * registration
     */
    private Registration registration = null;    
    
    /**
     * true when registratrion succceded.
     */
    private volatile boolean registered = false;    
    
    /**
     * no-op constructor
     */
    protected LocalLineImpl() {
        // This constructor always throws, so every instance must come from the package-private
        // constructor that takes a provider and a DN.
        throw new IllegalStateException("invalid constructor");
    }
    
    /**
     * constructor called from the ProviderImpl
     * @param provider local Provider
     * @param dn
     */
    LocalLineImpl(ProviderImpl provider, 
                    String      dn) {
        super(provider, dn);
        // The wildcard DN gives an address without a user part, e.g. "sip:host:5060"; any other DN
        // such as "1001" gives "sip:1001@host:5060".
        if (WILDCARD_DN.equals(getDN())) {
            //use Provider transport address
            address = "sip:" + configuration.getLocalHost() + ':' + configuration.getLocalPort();
        } else {
            //this Line has DN
            address = "sip:" + getDN() + '@' + configuration.getLocalHost() + ':' + configuration.getLocalPort();
        }
        // The contact header is built only to check the address and is then discarded. An address
        // the SIP layer cannot parse makes construction fail, so no Line exists with an unusable
        // address. The cause is logged but not chained into the thrown exception.
        try {
            //ok, try to create the contact header from the address
            SipUtil.createContactHeader(getProtocolSpecificAddress(), provider.getControlTransportType());
        } catch (Exception e) {
            //invalid address
            Log.log("INVALID_SIP_ADDRESS", new Object[]{address, e});
            throw new IllegalArgumentException("Invalid address " + address);
        }
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug(toString() + " created, address=" + getProtocolSpecificAddress());
        }
    }
    
    /**
     * create local terminal
     * @return
     */
    public MediaTerminal createMediaTerminal() {
        return new LocalMediaTerminal(provider);
    }
    
    /**
     * helper method called by providerInService().
     * Starts the registration; when registration is ignored,
     * setState(In-Service) is called immediately.
     */
    void register() {
        // The wildcard Line never registers. It logs an error and returns without changing state,
        // so it does not go in service on this path.
        if (WILDCARD_DN.equals(getDN())) {
            //that's our default Line.
            //no registration
            Log.log("REGISTRATION_WILDCARD_REGISTRATION_ERROR");
            return;
        }
        // When registration is ignored, the Line goes in service immediately. State ids 25 and 26
        // are left as they are.
        if (configuration.isIgnoreRegistration()) {
            //ignore registration
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore registration");
            }
            int currentState = stateEvent.getId();
            if (currentState != LineEvent.EventId.IDLE &&
                currentState != LineEvent.EventId.IN_USE) {
                setState(new LineInServiceEvent(this, "ignore registration"));
            }
            return;
        }
        //determine host
        String host = configuration.getRegistrarHost1();
        int port = configuration.getRegistrarPort1();
        // The proxy host and port replace the registrar's only when no registrar host is set and
        // mode is 0. In that case the registrar port is discarded.
        if (host == null && configuration.getMode() == Configuration.Mode.CME) {
            //use the proxy host if there is no registrar
            host = configuration.getProxyHost();
            port = configuration.getProxyPort();
        }
        int timeInterval = configuration.getRegistrationTimeInterval();
        // All three values are required. A null host, a port of zero or less, or an interval of
        // zero or less only logs, and the Line keeps its current state.
        if (host != null && port > 0 && timeInterval > 0) {
            // The lock keeps at most one Registration per Line. A second register() without
            // unregister() in between throws.
            synchronized(this) {
                if (registration != null) {
                    throw new IllegalStateException(toString() + " registration1 != null");
                }
                registration = new Registration(provider, this, 
                                        host, 
                                        port, 
                                        dn, 
                                        timeInterval, 
                                        configuration.getUser(),
                                        configuration.getPassword(),
                                        null);
                //and start registration
                registration.register(true);
            }
        } else {
            Log.log("REGISTRATION_INVALID_PARAMS", new Object[]{host, new Integer(port), new Integer(timeInterval)});
        }
    }    
    
    /**
     * nothing to do for the local Line
     */
    void addToProvider() {
    }

    void removeFromProvider() {
    }    
    
    /**
     * this Line is always local
     * @return true
     */
    public boolean isLocal() {
        return true;
    }
    
    /**
     * destroys this Line.
     * The state will be changed to the LineDestroyedEvent.
     * The code, associated with this event will be 
     * equal to cause
     * @param cause
     */
    void destroy(int cause) {
        // The Line is marked inactive before unregistering, so registration callbacks that arrive
        // afterwards are ignored.
        super.destroy(cause);
        active = false;
        unregister();
    }
    
    /**
     * thread-safe unregister
     */
    private synchronized void unregister() {
        // registered is cleared first, so subscribeAll() stops resubscribing even before the
        // Registration is dropped.
        registered = false;
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }    
    /**
     * get string representation for debugging
     * @return
     */
    public final String toString() {
        return getProvider().getName() + "-LocalLine-" + getDN();
    }
    
    /**
     * this method is executed by the Provider,
     * when it changes the local state to in-service or out-of-service
     */
    synchronized void providerInService() {
        // Registration and the state handling below run only in mode 0.
        if (configuration.getMode() != Configuration.Mode.CME) {
            //nothing to do here
            return;
        }
        // active must be true before register(), otherwise an onSuccess callback arriving during
        // registration would be dropped. register() locks this object again, which Java allows
        // because the lock is reentrant.
        active = true;
        //do not resubscribe because waiting for on-line response
        register();
        super.providerInService(); 
    }
    
    synchronized void providerOutOfService(int cause, Object source) {
        if (configuration.getMode() != Configuration.Mode.CME) {
            //nothing to do here
            return;
        }
        // The superclass state change happens before the Line is marked inactive and unregistered.
        super.providerOutOfService(cause, source);      
        active = false;
        unregister();
    }  
    
    /**
     * subscribes all active subscriptions again
     */
    synchronized void subscribeAll() {
        if (configuration.getMode() != Configuration.Mode.CME) {
            //nothing to do here
            return;
        }
        // Resubscription needs the Line to be both active and registered. onSuccess sets
        // registered before it calls this method.
        if (!active) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore subscribeAll, because not active");
            }
            return;
        }
        if (!registered) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore subscribeAll, because not registered");
            }
            return;
        }
        super.subscribeAll();   
    }
    
    //---------------
    // methods below implement the RegistrationListener interface
    
    public void onSuccess(DsSipResponse source) {
        // Callbacks after destroy() or providerOutOfService() find active false and change
        // nothing.
        if (!active) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore RegistrationSuccess, because not active");
            }
            return;
        }
        registered = true;
        // State ids 25 and 26 are not overwritten by a successful registration.
        int currentState = stateEvent.getId();
        if (currentState != LineEvent.EventId.IDLE &&
            currentState != LineEvent.EventId.IN_USE) {
            //will ignore if Line was destroyed or out-of-servioce
            setState(new LineInServiceEvent(this, source));
        }
        // A success that arrives after unregister() has cleared registration does not
        // resubscribe.
        if (registration != null) {
            subscribeAll();
        }
    }
    
    public void onFailure(Object source) {
        // registered is cleared even when the Line is inactive, so a stale true never survives a
        // failure.
        registered = false;
        if (!active) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore RegistrationFailure, because not active");
            }
            return;
        }
        // A null source is replaced with text so the event always carries a cause. Failure and
        // timeout both use code 205.
        if (source == null) {
            source = "Registration error";
        }
        setState(new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.REGISTRATION_ERROR, source));
    }
    
    public void onAuthenticationFailure() {
        // Authentication failure uses code 204, which keeps it apart from the 205 used for failure
        // and timeout.
        registered = false;
        if (!active) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore RegistrationFailure, because not active");
            }
            return;
        }
        String source = "Authentication error";
        setState(new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.REGISTRATION_AUTHENTICATION_ERROR, source));
    }
    
    public void onTimeout() {
        registered = false;
        if (!active) {
            if (Log.isEnabled(Log.DEBUG)) {
                Log.debug(toString() + " ignore RegistrationTimeout, because not active");
            }
            return;
        }
        setState(new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.REGISTRATION_ERROR, "Timeout"));
    }    
}
