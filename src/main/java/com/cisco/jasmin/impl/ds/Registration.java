/*
 * Manages one SIP REGISTER binding between a directory number and a registrar, and reports
 * outcomes to a RegistrationListener. register builds the REGISTER, records this object with the
 * provider as the challenge answerer for its Call-ID, and sends it through DsSipRegistration. The
 * stack's callbacks onFinalResponse, onTimeOut and answerChallenge then drive success, failure,
 * credentials and retries. The listener field doubles as the "still active" flag: unregister and
 * clear set it to null, and after that the callbacks only clean up. After a 500 or 503,
 * register(true) is rescheduled on the provider timer; after a timeout with auto-refresh, a
 * RegistrationTimerTask calls refresh.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoReferenceIdHeader;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoSessionServerHeader;
import com.dynamicsoft.DsLibs.DsRegistration.DsSipRegistration;
import com.dynamicsoft.DsLibs.DsRegistration.DsSipRegistrationInterface;
import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAllowHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallIdHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRegisterMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRetryAfterHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipUserAgentHeader;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

import java.util.TimerTask;

public class Registration implements DsSipRegistrationInterface, DsAnswerChallengeInterface {

    /**
     * answerChallenge gives up once its counter exceeds this value, so at most four credential
     * answers are produced in one run of challenges.
     */
    private static final int MAX_AUTHENTICATION_ATTEMPTS = 4;

    /**
     * Sent as the Allow header of every REGISTER that createRegisterMsg builds.
     */
    private static final String
            ALLOW_VALUE = "INVITE, INFO, BYE, CANCEL, ACK, NOTIFY";

    /**
     * 3 * 60 * 1000 = 180000 ms. This is the retry delay after a 500 or 503 with no usable
     * Retry-After, and after a timeout when auto-refresh is on.
     */
    private static final long REGISTRATION_ERROR_DELAY = 3 * 60 * 1000L;

    private final ProviderImpl provider;

    /**
     * Nulled by unregister and clear, and a null value means the registration has ended. Callbacks
     * read it once into a local before using it, because another thread may null it.
     */
    private volatile RegistrationListener registrationListener;

    private final String host;
    private final int port;
    private final String dn;
    private final int registrationInterval;
    private final String user;
    private final String password;
    private final String sessionServer;

    /**
     * Set by register and cleared by unregister or by a 500/503 response; register throws while it
     * is non-null.
     */
    private volatile DsSipRegistration registration = null;
    /**
     * Call-ID of the last REGISTER sent, still known after unregister has dropped registration.
     */
    private volatile DsByteString callId = null;
    /**
     * Kept from the last register call, so unregister, clear and onTimeOut know whether to stop
     * auto-refresh or schedule a retry.
     */
    private boolean autoRefresh = false;

    /**
     * Counts challenges answered in a row; onFinalResponse resets it whenever a listener is still
     * set.
     */
    private int failedAuthenticationAttempts = 0;
    /**
     * Counts final responses; used only to shorten the debug log of 200 responses once more than
     * two have arrived.
     */
    private int cnt = 0;

    /**
     * Always throws, so instances come only from the package-private constructor.
     */
    protected Registration() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Rejects a null provider, listener, host or dn, a port outside 1..65535 and a non-positive
     * interval. user, password and sessionServer may be null: a missing user or password makes
     * every challenge fail, and a null sessionServer leaves that header out.
     */
    Registration(ProviderImpl provider,
                 RegistrationListener registrationListener,
                 String host, int port, String dn, int registrationInterval,
                 String user, String password, String sessionServer) {
        if (provider == null) {
            throw new NullPointerException("illegal null provider");
        }
        this.provider = provider;
        if (registrationListener == null) {
            throw new NullPointerException("illegal null listener");
        }
        this.registrationListener = registrationListener;
        if (host == null) {
            throw new NullPointerException("illegal null host");
        }
        this.host = host;
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("illegal port=" + port);
        }
        this.port = port;
        if (dn == null) {
            throw new NullPointerException("illegal null dn");
        }
        this.dn = dn;
        // Becomes the Contact expires value, so it must be positive.
        if (registrationInterval <= 0) {
            throw new IllegalArgumentException("illegal registrationInterval=" +
                                               registrationInterval);
        }
        this.registrationInterval = registrationInterval;
        this.user = user;
        this.password = password;
        this.sessionServer = sessionServer;
    }

    /**
     * Synchronized with unregister, answerChallenge and clear, so registration and callId change
     * together. Any exception while building or sending is logged and reported as onTimeout,
     * unless the listener has already been cleared.
     */
    synchronized void register(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(dn + ": try to register " + dn +
                       " on " + host + ':' + port +
                       ", refId=" + provider.getReferenceId());
        }

        // A second register without a prior unregister or 500/503 reset throws here instead of
        // replacing the live registration.
        if (this.registration != null) {
            throw new IllegalStateException(dn + ": already registered");
        }

        try {
            DsSipRegisterMessage msg = createRegisterMsg();
            // The answerer is stored under the new Call-ID before sending, so a challenge to this
            // first request can be routed back here.
            provider.addAnswerChallenge(msg.getCallId(), this);
            this.callId = msg.getCallId();
            // registration is assigned before send. If send throws, it stays set and a later
            // register throws until unregister clears it; if createRegisterMsg throws, it stays
            // null.
            this.registration = new DsSipRegistration(msg, this);
            this.registration.send(autoRefresh);
        } catch (Exception e) {
            Log.log("REGISTRATION_ERROR", new Object[] {dn, e});
            RegistrationListener listener = this.registrationListener;
            if (listener == null) {
                return;
            }
            listener.onTimeout();
        }
    }

    /**
     * Example with dn 1000, host h and port 5060: From and To are sip:1000@h, the request URI is
     * sip:h:5060 carrying the control transport, and Contact is sip:1000@<localHost>:<localPort>
     * with expires set to registrationInterval.
     */
    private DsSipRegisterMessage createRegisterMsg()
            throws DsSipParserException, DsSipParserListenerException {
        Configuration conf = provider.getConfiguration();
        String toFromUrl = "sip:" + dn + '@' + host;
        DsSipRegisterMessage msg = new DsSipRegisterMessage(
                new DsSipFromHeader(toFromUrl.getBytes()),
                new DsSipToHeader(toFromUrl.getBytes()),
                null,
                new DsByteString(DsSipCallIdHeader.reGenerate(conf.getLocalHost())),
                1L,
                null,
                null
        );
        DsSipTransportType transportType = provider.getControlTransportType();
        String registrarUrl = "sip:" + host + ':' + port;
        DsSipURL domainUrl = new DsSipURL(registrarUrl);
        domainUrl.setTransportParam(transportType.getAsInt());
        msg.setURI(domainUrl);
        String contactAddress = "sip:" + dn + '@' +
                                conf.getLocalHost() + ':' + conf.getLocalPort();
        DsSipContactHeader contact = SipUtil.createContactHeader(contactAddress, transportType);
        contact.setExpires(registrationInterval);
        msg.addHeader(contact, false, false);
        SipUtil.testViaHeader(msg, conf.getLocalHost(), conf.getLocalPort(),
                              provider.getControlTransportType());
        DsSipAllowHeader allowHeader = new DsSipAllowHeader(ALLOW_VALUE.getBytes());
        msg.addHeader(allowHeader);
        // User-Agent, session-server and reference-id headers are added only when their source
        // value is non-null.
        String userAgent = provider.getUserAgent();
        if (userAgent != null) {
            DsSipUserAgentHeader userAgentHeader =
                    new DsSipUserAgentHeader(userAgent.getBytes());
            msg.addHeader(userAgentHeader);
        }
        if (sessionServer != null) {
            SipCiscoSessionServerHeader ssHeader =
                    new SipCiscoSessionServerHeader(sessionServer.getBytes());
            msg.addHeader(ssHeader);
        }
        String referenceId = provider.getReferenceId();
        if (referenceId != null) {
            SipCiscoReferenceIdHeader refIdHeader =
                    new SipCiscoReferenceIdHeader(referenceId.getBytes());
            msg.addHeader(refIdHeader);
        }
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(dn + ": prepare Register Message: "
                       + Log.LINE_SEPARATOR + msg.toString());
        }
        return msg;
    }

    /**
     * The listener is nulled before sending, so the de-registration's response and any challenge
     * only clean up. The finally block nulls registration even when send fails, so register can
     * run again.
     */
    synchronized void unregister() {
        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2("try to unregister dn=" + dn +
                       " on " + host + ':' + port +
                       ", failedAuthenticationAttempts=" +
                       failedAuthenticationAttempts);
        }
        // No-op if never registered, or if clear has already ended the registration.
        if (this.registration == null ||
            this.registrationListener == null) {
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(dn + " is not registered.");
            }
            return;
        }
        this.registrationListener = null;

        try {
            if (autoRefresh) {
                this.registration.stopAutoRefresh();
            }

            this.registration.removeRegistrationsFor(null);
            DsSipRegisterMessage msg = this.registration.getRegisterMessage();
            // The stored REGISTER is reused and reinitialized before sending again; refresh does
            // the same.
            msg.reinitialize(true);
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(dn + ": tries to unregister: " +
                           Log.LINE_SEPARATOR + msg.toString());
            }
            this.registration.send();
        } catch (Exception e) {
            Log.log("REGISTRATION_ERROR", new Object[] {dn, e});
        } finally {
            this.registration = null;
        }
    }

    /**
     * With no listener it only clears. A 200 calls onSuccess; a 500 or 503 calls onTimeout and
     * then retries; any other status calls onFailure and then clears.
     */
    public void onFinalResponse(DsSipClientTransaction clientTransaction,
                                DsSipResponse response) {
        int status = response.getStatusCode();

        if (Log.isEnabled(Log.DEBUG2)) {
            if (cnt > 2 && status == 200) {
                Log.debug2(dn +
                        " got '200 OK' FinalResponse for registration, cnt=" + cnt);
            } else {
                Log.debug2(dn + " got FinalResponse for registration:" +
                        Log.LINE_SEPARATOR + response.toString());
            }
        }
        cnt++;

        RegistrationListener listener = this.registrationListener;
        // A late response after unregister or clear: drop the challenge answerer and stop
        // auto-refresh.
        if (listener == null) {
            clear(response.getCallId());
            return;
        }

        // Any final response with a live listener ends a run of challenges, so the next run of
        // challenges starts again from zero attempts.
        failedAuthenticationAttempts = 0;
        if (status == 200) {
            listener.onSuccess(response);
            return;
        }
        if (status == 500 || status == 503) {
            listener.onTimeout();

            // Example: "Retry-After: 30" gives 30000 ms, while an absent or unreadable header
            // keeps 180000 ms.
            long retryAfter = REGISTRATION_ERROR_DELAY;
            try {
                DsSipRetryAfterHeader retryAfterHeader = (DsSipRetryAfterHeader)
                        response.getHeaderValidate(112);
                if (retryAfterHeader != null) {
                    // Retry-After is given in seconds, the timer works in milliseconds
                    retryAfter = retryAfterHeader.getDeltaSeconds() * 1000L;
                }
            } catch (Exception ex) {
            }

            // Removing the answerer and nulling registration is what lets the scheduled register
            // pass its already-registered check and start with a new Call-ID.
            provider.removeAnswerChallenge(response.getCallId());
            this.registration = null;

            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("NewTimerTask for " + dn +
                           " created, delay=" + retryAfter);
            }
            provider.getTimer()
                    .schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      // The retry always enables auto-refresh, whatever the first
                                      // register asked for. It runs on the provider timer thread
                                      // and takes the instance lock.
                                      register(true);
                                  }
                              },
                              retryAfter);
            return;
        }
        // Any other status, for example 403 or 404, is final: there is no retry, and clear ends
        // the registration.
        listener.onFailure(response);
        clear(response.getCallId());
    }

    /**
     * Unlike a 500 or 503, a timeout keeps the registration object. It is re-sent through refresh
     * after 180000 ms, and only when auto-refresh was requested.
     */
    public void onTimeOut(DsSipClientTransaction clientTransaction) {
        Log.log("REGISTRATION_TIMEOUT", new Object[] {dn});
        RegistrationListener listener = this.registrationListener;
        if (listener == null) {
            // Uses the Call-ID saved by register, because there is no response to read it from.
            clear(this.callId);
            return;
        }
        listener.onTimeout();
        if (!autoRefresh) {
            return;
        }
        // The task schedules itself in its constructor, so the new object need not be kept.
        new RegistrationTimerTask(REGISTRATION_ERROR_DELAY);
    }

    /**
     * Re-sends the stored REGISTER with auto-refresh on; RegistrationTimerTask calls it. It
     * returns quietly when the listener is null. Any exception, including one from a null
     * registration, is logged and reported as onTimeout if a listener is still set.
     */
    void refresh(String reason) {
        if (this.registrationListener == null) {
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(dn + " refresh1() reason: " +
                        reason + ", listener1 == null");
            }
            return;
        }
        try {
            DsSipRegisterMessage msg = this.registration.getRegisterMessage();
            msg.reinitialize(true);
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2(dn +
                        ": tries to refresh registeration on " + reason +
                        Log.LINE_SEPARATOR + msg.toString());
            }
            this.registration.send(true);
        } catch (Exception e) {
            Log.log("REGISTRATION_ERROR", new Object[] {dn, e});
            RegistrationListener listener = this.registrationListener;
            if (listener == null) {
                if (Log.isEnabled(Log.DEBUG2)) {
                    Log.debug2(dn + " refresh2() reason: " +
                            reason + ", listener1 == null");
                }
                return;
            }
            listener.onTimeout();
        }
    }

    /**
     * Answers for the currently stored REGISTER message.
     */
    public DsSipCredentialsInfo answerChallenge(
            DsSipChallengeInfo challengeInfo) {
        return answerChallenge(challengeInfo,
                               registration.getRegisterMessage());
    }

    /**
     * Returns credentials built from user and password, or null after clearing to refuse the
     * challenge. A refusal comes either from too many attempts or from missing credentials.
     */
    @Override
    public synchronized DsSipCredentialsInfo answerChallenge(DsSipChallengeInfo challenge,
                                                             DsSipRequest request) {
        DsByteString callId = request.getCallId();

        if (Log.isEnabled(Log.DEBUG2)) {
            Log.debug2(" Registration Authentication Required for " +
                       dn + " : " + request.getMethod() + ' ' +
                       request.getFromHeader() + ", " +
                       callId + ", " +
                       request.getCSeqNumber() + ')' +
                       ", failedAuthenticationAttempts=" +
                       failedAuthenticationAttempts);
        }
        // The back-off grows by 100 ms for each earlier attempt. The second answer waits 100 ms,
        // the third 200 ms and the fourth 300 ms. The fifth waits 400 ms, then fails because the
        // count 5 exceeds 4.
        if (failedAuthenticationAttempts != 0) {
            try {
                Thread.sleep(100 * failedAuthenticationAttempts);
            } catch (InterruptedException e) {
            }
        }
        failedAuthenticationAttempts++;
        RegistrationListener listener = this.registrationListener;
        if (failedAuthenticationAttempts > MAX_AUTHENTICATION_ATTEMPTS) {
            String msg = "failedAuthenticationAttempts=" +
                         failedAuthenticationAttempts;
            Log.log("AUTHENTICATION_ERROR",
                    new Object[]{
                            request.getMethod(),
                            dn,
                            msg
                    });
            if (listener != null) {
                listener.onAuthenticationFailure();
            }
            clear(request.getCallId());
            return null;
        }
        if (user == null || password == null) {
            // The credentials are masked in the log.
            String msg = "user=******, password=******";
            Log.log("AUTHENTICATION_ERROR",
                    new Object[]{
                            request.getMethod(),
                            dn,
                            msg
                    });
            if (listener != null) {
                listener.onAuthenticationFailure();
            }
            clear(request.getCallId());
            return null;
        }

        return challenge.getCredentialsInfo(new DsByteString(user),
                                            new DsByteString(password));
    }

    /**
     * Ends the registration without sending anything: removes the answerer for callId, stops
     * auto-refresh if it was requested, and nulls the listener. registration is left unchanged.
     */
    private synchronized void clear(DsByteString callId) {
        provider.removeAnswerChallenge(callId);
        DsSipRegistration current = this.registration;
        if (autoRefresh && current != null) {
            current.stopAutoRefresh();
        }
        this.registrationListener = null;
    }

    /**
     * Inner class, so it reads dn and provider from its Registration. It schedules itself when
     * created and calls refresh once when it fires.
     */
    public class RegistrationTimerTask extends TimerTask {
        protected RegistrationTimerTask() {
            throw new IllegalStateException("invalid constructor");
        }

        RegistrationTimerTask(long delay) {
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("RegistrationTimerTask for " + dn +
                           " created, delay=" + delay);
            }
            // Scheduled once, to run after delay milliseconds on the provider's timer.
            provider.getTimer().schedule(this, delay);
        }

        @Override
        public void run() {
            if (Log.isEnabled(Log.DEBUG2)) {
                Log.debug2("RegistrationTimerTask for " + dn +
                           " try to re-send registration");
            }
            refresh("Registration Error");
        }
    }
}
