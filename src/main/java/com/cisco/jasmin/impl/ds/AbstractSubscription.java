/*
 * Drives one outgoing SIP SUBSCRIBE for a line and one event package through the SIP stack's
 * callbacks, and reports failures back to the line. subscribe() builds the request with
 * createSubscribeMessage(), registers this object to answer authentication challenges for its
 * Call-ID, and starts the request. The stack then calls accepted, rejected, timeOut,
 * transportError, finalResponse, terminated and answerChallenge. The active flag and the osr and
 * subscriber references are the shared state: unsubscribe() clears active and terminates the
 * subscriber, while clear() drops the challenge registration, tells the line only while still
 * active, and resets the state. Subclasses handle NOTIFY content in notified() and supply
 * refresh(), which terminated() calls before it subscribes again after a timeout reason.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.ltp.SipCiscoReferenceIdHeader;
import com.dynamicsoft.DsLibs.DsSipAuth.DsAnswerChallengeInterface;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipEventPackage;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipOutgoingSubscriptionInterface;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipOutgoingSubscriptionRequest;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscribeDialog;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriberInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipAcceptHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCallIdHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipChallengeInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipContactHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipCredentialsInfo;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipEventHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipFromHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipRequest;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipToHeader;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipTransportType;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipURL;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipUserAgentHeader;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

/**
 * Abstract subscription handler
 */
public abstract class AbstractSubscription implements DsSipOutgoingSubscriptionInterface, DsSipSubscriberInterface, DsAnswerChallengeInterface
{
    ////////////////// Class Variables /////////////
    private final static int MAX_AUTHENTICATION_ATTEMPTS = 4;

    /////////////////  Object Variables //////////////////////////////////////////////////////////////////////////////////////////////////////

    protected final AbstractLine line;
    /**
     * Media type and subtype sent in the Accept header of every SUBSCRIBE.
     */
    protected final DsByteString type;
    protected final DsByteString subType;
    protected final DsSipEventPackage eventPackage;
    /**
     * Requested subscription duration, sent in the Expires header; the constructor rejects zero or
     * negative values.
     */
    protected final int subscriptionInterval;
    /**
     * Host of the To address and request URI; port is appended only to the request URI.
     */
    protected final String host;
    protected final int port;
    /**
     * Set as the transport parameter of the request URI and also used to build the Contact and Via
     * headers.
     */
    protected final DsSipTransportType transportType;

    protected final ProviderImpl provider;
    protected final Configuration configuration;
    protected final String controllerName;
    /**
     * Event package name, used only in log text.
     */
    protected final DsByteString name;

    /**
     * Request created by subscribe(); while it is non-null, subscribe() refuses to run, and
     * terminated() nulls it before subscribing again. clear() reads its Call-ID to drop the
     * challenge registration.
     */
    private DsSipOutgoingSubscriptionRequest osr = null;
    /**
     * Set when the stack accepts the subscription and nulled by clear(); unsubscribe() terminates
     * it when present.
     */
    private DsSipSubscriber subscriber           = null;

    /**
     * Taken from configuration; answerChallenge declines and clears the subscription if either
     * this or password is null.
     */
    private final String user;
    private final String password;

    /**
     * Challenges answered since the last acceptance; it sets the back-off delay in answerChallenge
     * and is checked against MAX_AUTHENTICATION_ATTEMPTS.
     */
    private int failedAuthenticationAttempts = 0;
    /**
     * True from just before the request starts until unsubscribe() or clear(); volatile because
     * unsynchronized callbacks such as processAccepted and finalResponse read it.
     */
    protected volatile boolean active        = false;

    /////////// Constructor Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected AbstractSubscription()
    {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Rejects any null reference argument and a non-positive interval or port, then takes
     * provider, configuration, controller name and credentials from the line's provider; the
     * controller name must be non-null because it is the user part of the From address.
     */
    AbstractSubscription(final AbstractLine line, final DsByteString type, final DsByteString subType,
            final DsSipEventPackage eventPackage, final int subscriptionInterval, final String host, final int port,
            final DsSipTransportType transportType)
    {
        super();

        if (line == null)
        {
            throw new NullPointerException("illegal null line");
        }

        this.line = line;

        if (type == null)
        {
            throw new NullPointerException("illegal null type");
        }

        this.type = type;

        if (subType == null)
        {
            throw new NullPointerException("illegal null subType");
        }

        this.subType = subType;

        if (eventPackage == null)
        {
            throw new NullPointerException("illegal null eventPackage");
        }

        this.eventPackage = eventPackage;
        this.name = eventPackage.getName();

        if (subscriptionInterval <= 0)
        {
            throw new IllegalArgumentException("illegal subscriptionInterval=" + subscriptionInterval);
        }

        this.subscriptionInterval = subscriptionInterval;

        if (host == null)
        {
            throw new NullPointerException("illegal null host");
        }

        this.host = host;

        if (port <= 0)
        {
            throw new IllegalArgumentException("illegal port=" + port);
        }

        this.port = port;

        if (transportType == null)
        {
            throw new NullPointerException("illegal null transportType");
        }

        this.transportType = transportType;

        this.provider = line.getProviderImpl();
        this.configuration = provider.getConfiguration();
        this.controllerName = configuration.getControllerName();

        if (controllerName == null)
        {
            throw new NullPointerException("illegal null controllerName");
        }

        this.user = configuration.getUser();
        this.password = configuration.getPassword();

        // These are class-level defaults on DsSipSubscriber, so they apply to every subscriber
        // created afterwards, not only this one's.
        DsSipSubscriber.setDefaultAutoRefresh(true);
        DsSipSubscriber.setDefaultRespondToNotifications(true);
    }

    /**
     * Subscribe
     */
    synchronized void subscribe()
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3("Try to subscribe " + line + " for " + name);
        }

        // A second call while a request exists is a caller error; terminated() nulls osr first so
        // that it gets past this check.
        if (osr != null)
        {
            throw new IllegalArgumentException(line + " already subscribed for " + name);
        }

        Exception ex = null;
        DsSipSubscribeMessage msg = null;

        try
        {
            msg = createSubscribeMessage();
            // Registers this object to answer authentication challenges for this Call-ID before
            // the request goes out, so a challenge to the first SUBSCRIBE can be answered. The
            // registration is dropped in clear(), on acceptance after unsubscribe or below when
            // the request cannot be started.
            provider.addAnswerChallenge(msg.getCallId(), this);
            osr = DsSipOutgoingSubscriptionRequest.newInstance(msg, this, this, eventPackage);
            // active is set before start() so that callbacks arriving during or right after the
            // start see a live subscription, and clear() reports their failures to the line.
            this.active = true;
            osr.start();
            return;
        }
        catch (Exception e)
        {
            // Any failure, whether in building the message or in starting the request, falls
            // through to the cleanup below; ex carries the cause to the line.
            ex = e;
            Log.log("STACK_ERROR", new Object[]{e});
        }

        // msg is null when createSubscribeMessage itself failed, and in that case no challenge was
        // registered.
        if (msg != null)
        {
            provider.removeAnswerChallenge(msg.getCallId());
        }
        this.active = false;
        line.onSubscriptionFailure(ex, LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    /**
     * Creates SUBSCRIBE message
     */
    private DsSipSubscribeMessage createSubscribeMessage()
        throws DsSipParserException, DsSipParserListenerException
    {
        final String fromStr = "sip:" + controllerName + '@' + configuration.getLocalHost();
        final String toStr = "sip:" + line.getDN() + '@' + host;

        // CSeq starts at 1 with a newly generated Call-ID; subscribe() then uses that Call-ID as
        // the key for answering challenges.
        final DsSipSubscribeMessage msg = new DsSipSubscribeMessage(
            new DsSipFromHeader(fromStr.getBytes()),
            new DsSipToHeader(toStr.getBytes()),
            null,
            new DsByteString(DsSipCallIdHeader.reGenerate()),
            1L,
            null,
            null);

        final DsSipURL url = new DsSipURL(toStr + ':' + port);
        url.setTransportParam(transportType.getAsInt());

        msg.setURI(url);

        // Contact is the From address with the local port appended, so the far end sends NOTIFYs
        // back to this host and port.
        final String contactAddress = fromStr + ':' + configuration.getLocalPort();
        final DsSipContactHeader contact = SipUtil.createContactHeader(contactAddress, transportType);

        msg.addHeader(contact, false, false);

        final String userAgent = provider.getUserAgent();

        // User-Agent and reference-id headers are added only when the provider supplies a value.
        if (userAgent != null)
        {
            final DsSipUserAgentHeader userAgentHeader = new DsSipUserAgentHeader(userAgent.getBytes());
            msg.addHeader(userAgentHeader);
        }

        final String referenceId = provider.getReferenceId();

        if (referenceId != null)
        {
            final SipCiscoReferenceIdHeader refIdHeader = new SipCiscoReferenceIdHeader(referenceId.getBytes());
            msg.addHeader(refIdHeader);
        }

        // Event, Accept and Expires headers tie the request to the event package, body type and
        // interval given at construction.
        msg.addHeader(new DsSipEventHeader(eventPackage.getName()));
        msg.addHeader(new DsSipAcceptHeader(type, subType));
        msg.addHeader(new DsSipExpiresHeader(subscriptionInterval));
        SipUtil.testViaHeader(msg, configuration.getLocalHost(), configuration.getLocalPort(), transportType);

        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(line + ": prepare Subscribe Message: " + Log.LINE_SEPARATOR +
                msg.toString());
        }

        return msg;
    }

    /**
     * Unsubscribe
     */
    synchronized void unsubscribe()
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3("Try to unsubscribe " + line + " for " + name + ", active=" + active);
        }

        // Calling this on a subscription that is not active, including a second call, does
        // nothing.
        if (!active)
        {
            if (Log.isEnabled(Log.DEBUG3))
            {
                Log.debug3("subscriprion for " + line + " for " + name + " is not active ");
            }

            return;
        }

        // active is cleared first so that an acceptance arriving later in processAccepted sees the
        // subscription as abandoned and ends it itself; errors from terminate() are only logged at
        // debug level.
        active = false;
        final DsSipSubscriber sub = subscriber;

        try
        {
            // subscriber is still null when no acceptance has arrived yet; processAccepted then
            // handles the termination.
            if (sub != null)
            {
                sub.terminate();
            }
            else
            {
                if (Log.isEnabled(Log.DEBUG3))
                {
                    Log.debug3("unsubscribe for " + line + " for " + name + " subscriber is null");
                }
            }
        }
        catch (Exception e)
        {
            if (Log.isEnabled(Log.DEBUG3))
            {
                Log.debug3("unsubscribe for " + line + " for " + name + " Error", e);
            }
        }
    }

    //STACK CALLBACKS
    public void accepted(final DsSipOutgoingSubscriptionRequest osr, final DsSipSubscribeDialog dialog,
            final DsSipSubscriber subscriber)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription accepted for " + this.line);
        }

        // Only the subscriber is used; the request and dialog arguments are ignored.
        processAccepted(subscriber);
    }

    /**
     * Stores the accepted subscriber and resets the authentication counter, so later challenges on
     * refreshes start with a fresh allowance of attempts.
     */
    void processAccepted(final DsSipSubscriber subscriber)
    {
        if (Log.isEnabled(Log.DEBUG1))
        {
            Log.debug1(name + " Subscription accepted for " + this.line +
                    ", autoRefresh=" + subscriber.getAutoRefresh() +
                    ", respondToNotifications=" + subscriber.getRespondToNotifications());
        }

        this.subscriber = subscriber;
        this.failedAuthenticationAttempts = 0;

        // Acceptance arrived after unsubscribe: the challenge registration is removed, no refresh
        // is started, and a subscriber still refreshing, which unsubscribe could not reach yet,
        // is terminated.
        if (!active)
        {
            provider.removeAnswerChallenge(osr.getRequest().getCallId());
            if (subscriber.getAutoRefresh())
            {
                try
                {
                    subscriber.terminate();
                }
                catch (Exception e)
                {
                    Log.log("STACK_ERROR", new Object[]{e});
                }
            }
            return;
        }

        // If the stack created the subscriber with auto-refresh off, auto-refresh and automatic
        // NOTIFY responses are turned on and a refresh is sent at once; a failure there is only
        // logged and leaves the subscription active.
        if (!subscriber.getAutoRefresh())
        {
            subscriber.setAutoRefresh(true);
            subscriber.setRespondToNotifications(true);

            try
            {
                subscriber.refresh();
            }
            catch (Exception e)
            {
                Log.log("STACK_ERROR", new Object[]{e});
            }
        }
    }

    public void proceeding(final DsSipOutgoingSubscriptionRequest request)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription proceeding for " + line);
        }
    }

    public void rejected(final DsSipOutgoingSubscriptionRequest osr)
    {
        // The final error response becomes the failure source that clear() passes to the line.
        final DsSipResponse response = osr.getFinalResponse();

        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription rejected for " + line + Log.LINE_SEPARATOR +
                response.toString());
        }

        clear(response, LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    public void timeOut(final DsSipOutgoingSubscriptionRequest request)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription Timeout for " + line);
        }

        // A timeout or transport error on the initial request ends in clear(), which reports to
        // the line only if the subscription is still active.
        clear("Subscription Timeout", LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    /**
     * Subscription transport error
     */
    public void transportError(final DsSipOutgoingSubscriptionRequest request)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription transportError for " + line);
        }

        clear("Subscription transportError", LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    /**
     * Subclasses handle each NOTIFY for the event package; the subscription state and retry-after
     * value come straight from the stack.
     */
    public abstract void notified(final DsSipSubscriber subscriber, final DsSipServerTransaction notifyTxn,
            final DsByteString dsSubscriptionState, final long retryAfter);

    /**
     * Called from terminated() under this object's lock, just before a new subscribe(); its
     * behaviour is up to the subclass.
     */
    abstract void refresh();

    public void terminated(final DsSipSubscriber subscriber, final DsSipServerTransaction notifyTxn, final DsByteString dsReason, final long retryAfter)
    {
        final DsSipRequest request = notifyTxn.getRequest();

        String reason;

        // A missing reason becomes the empty string, so it can never match "timeout" below.
        if (dsReason != null)
        {
            reason = dsReason.toString();
        }
        else
        {
            reason = "";
        }

        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription terminated for " + line + ", active=" + active +
                ", reason = [" + reason + ']' + ", retryAfter=" + retryAfter + Log.LINE_SEPARATOR +
                request.toString());
        }

        // The terminating NOTIFY is answered with 200 before any state changes, outside the lock.
        SipUtil.sendResponseToNotify(subscriber, notifyTxn, 200);

        synchronized (this)
        {
            // active is read before clear() resets it; only a subscription that was live and ended
            // with reason timeout is renewed.
            final boolean originalActive = active;
            clear(request, LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);

            // For example, with active true and reason "timeout", clear() still reports the
            // failure to the line, then refresh() runs and subscribe() starts a new request with a
            // new Call-ID.
            if (originalActive && "timeout".equals(reason))
            {
                Log.log("========>>>>>>> Refresh  " + name + " Subscription terminated for " + line);
                refresh();
                // osr must be nulled here, or subscribe() would throw on its already-subscribed
                // check.
                osr = null;
                subscribe();
            }
        }
    }

    /**
     * Clear internal state on errors
     */
    private synchronized void clear(final Object source, final int cause)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription cleared for for " + line + ", source=" + source);
        }

        // Drops the challenge registration keyed by the current request's Call-ID, so osr must
        // already be set.
        provider.removeAnswerChallenge(osr.getRequest().getCallId());

        // Only the first failure while active reaches the line; later callbacks find active false
        // and only reset the state.
        if (active)
        {
            line.onSubscriptionFailure(source, cause);
        }

        this.active = false;
        this.subscriber = null;
    }

    /**
     * Gets provisional response for SUBSCRIBE message
     */
    public void provisionalResponse(final DsSipSubscriber subscription, final DsSipResponse response)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription provisionalResponse for " + line + Log.LINE_SEPARATOR +
                response.toString());
        }
    }

    /**
     * Gets final response for SUBSCRIBE message
     */
    public void finalResponse(final DsSipSubscriber subscription, final DsSipResponse response)
    {
        // A 2xx on a subscription that is no longer active only drops the challenge registration,
        // because the subscription is being ended; any other final class is logged as a rejection
        // and clears the subscription.
        if (response.getResponseClass() == 2)
        {
            if (Log.isEnabled(Log.DEBUG3))
            {
                Log.debug3(name + " Subscription for " + line + ", got final response <" +
                    response.getStatusCode() + ' ' + response.getReasonPhrase() + '>');
            }

            if (!active)
            {
                provider.removeAnswerChallenge(response.getCallId());
            }
        }
        else
        {
            Log.log("LINE_SUBSCRIPTION_REJECTED", new Object[]{Log.LINE_SEPARATOR +
                    response.toString()});
            clear(response, LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
        }
    }

    /**
     * Subscription Timeout
     */
    public void timeOut(final DsSipSubscriber subscription)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription Timeout-1 for " + line);
        }

        // Timeouts and transport errors reported on the subscriber, rather than on the initial
        // request, clear the same way; the "-1" suffix in the source text tells the two apart in
        // logs.
        clear("Subscription Timeout-1", LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    /**
     * Subscription transport error
     */
    public void transportError(final DsSipSubscriber subscription)
    {
        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription transportError-1 for " + line);
        }

        clear("Subscription transportError-1", LineOutOfServiceEvent.Cause.SUBSCRIPTION_ERROR);
    }

    /**
     * The stack calls this for each challenge on a registered Call-ID; it returns credentials
     * built from the configured user and password, or null after clearing the subscription when it
     * gives up.
     */
    public synchronized DsSipCredentialsInfo answerChallenge(final DsSipChallengeInfo challenge, final DsSipRequest request)
    {
        DsByteString callId = request.getCallId();

        if (Log.isEnabled(Log.DEBUG3))
        {
            Log.debug3(name + " Subscription Authentication Required for " + line +
                ' ' + request.getMethod() + ' ' + request.getFromHeader() + ", " + callId + ", " +
                request.getCSeqNumber() + ')' + ", failedAuthenticationAttempts=" + failedAuthenticationAttempts);
        }

        // The back-off grows linearly with the count: 100 ms after one failed attempt, 200 ms
        // after two, up to 400 ms before the fifth challenge is refused; an interrupt only ends
        // the wait early.
        if (failedAuthenticationAttempts != 0)
        {
            try
            {
                Thread.sleep(100 * failedAuthenticationAttempts);
            }
            catch (InterruptedException e)
            {
            }
        }

        // The count rises before the check, so the fifth challenge since the last acceptance
        // (count 5 > 4) is refused with the authentication-error cause.
        failedAuthenticationAttempts++;

        if (failedAuthenticationAttempts > MAX_AUTHENTICATION_ATTEMPTS)
        {
            final String msg = "failedAuthenticationAttempts=" + failedAuthenticationAttempts;
            Log.log("AUTHENTICATION_ERROR",
                new Object[]
                { request.getMethod(), line, eventPackage.getName(), msg });
            clear(msg, LineOutOfServiceEvent.Cause.SUBSCRIPTION_AUTHENTICATION_ERROR);
            return null;
        }

        // Missing credentials also fail with the authentication cause; the logged text masks both
        // values.
        if ((user == null) || (password == null))
        {
            final String msg = "user=******, password=******";
            Log.log("AUTHENTICATION_ERROR",
                new Object[]
                { request.getMethod(), line, msg });
            clear(msg, LineOutOfServiceEvent.Cause.SUBSCRIPTION_AUTHENTICATION_ERROR);
            return null;
        }

        return challenge.getCredentialsInfo(new DsByteString(user), new DsByteString(password));

    }
}
