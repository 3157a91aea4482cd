/*
 * Hands SIP subscription events to a LocalTerminationPointImpl. Both notified and terminated pass
 * the incoming NOTIFY to the termination point, which returns a response code; that code is sent
 * back only when the subscriber is not set to answer NOTIFYs itself. Responses, timeouts and
 * transport errors are only logged as unexpected callbacks.
 */
package com.cisco.jasmin.impl.ds.ltp;

import com.cisco.jasmin.impl.ds.log.Log;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriber;
import com.dynamicsoft.DsLibs.DsSipEvents.DsSipSubscriberInterface;
import com.dynamicsoft.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipResponse;

public class SubscriberCallback implements DsSipSubscriberInterface
{
    private final LocalTerminationPointImpl ltp;
    
    /**
     * Throws so that no instance can exist without a termination point.
     */
    @SuppressWarnings("unused")
	protected SubscriberCallback()
    {
        throw new IllegalStateException("invalid constructor");
    }
    
    public SubscriberCallback(LocalTerminationPointImpl ltp)
    {
        // Rejecting null here lets every callback use ltp without checking.
        if (ltp == null)
            throw new NullPointerException("illegal null ltp");
        
        this.ltp = ltp;
    }
    
    public void notified(DsSipSubscriber subscription, DsSipServerTransaction serverTransaction, 
            DsByteString subscriptionState, long expires)
    {
        processNotification(subscription, serverTransaction);
    }

    /**
     * Handled exactly like notified; reason and retryAfter are ignored.
     */
    public void terminated(DsSipSubscriber subscription, DsSipServerTransaction serverTransaction, 
            DsByteString reason, long retryAfter)
    {
        processNotification(subscription, serverTransaction);
    }

    /**
     * The four callbacks below do nothing but log, with the termination point and the callback's
     * name as context.
     */
    public void provisionalResponse(DsSipSubscriber subscription, DsSipResponse response)
    {
        Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", 
                new Object[] { ltp, "Subscriber-provisionalResponse()", response });
    }

    public void finalResponse(DsSipSubscriber subscription, DsSipResponse response)
    {
        Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", 
                new Object[] { ltp, "Subscriber-finalResponse()", response });
    }

    public void timeOut(DsSipSubscriber subscription)
    {
        Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", 
                new Object[] { ltp, "Subscriber-timeOut()", null });
    }

    public void transportError(DsSipSubscriber subscription)
    {
        Log.log("LTP_UNEXPECTED_CALLBACK_ERROR", 
                new Object[] { ltp, "Subscriber-transportError()", null });
    }
    
    private void processNotification(DsSipSubscriber subscriber, DsSipServerTransaction serverTransaction)
    {
        // The cast assumes the server transaction always carries a NOTIFY request.
        DsSipNotifyMessage notifyRequest = (DsSipNotifyMessage)serverTransaction.getRequest();
        
        // Runs before the check below, so the termination point sees every NOTIFY even when its
        // returned code goes unused.
        int responseCode = ltp.processNotify(notifyRequest, subscriber);
        
        if (subscriber.getRespondToNotifications())
        {
            if (Log.isEnabled(Log.DEBUG1))
                Log.debug1("Subscriber-notified()  - 200 response to NOTIFY sent by stack.");

            // stack will send 200 response to NOTIFY
            return;
        }
        
        if (Log.isEnabled(Log.DEBUG1))
            Log.debug1("Subscriber-notified()  - try to send response "+
                    responseCode+" to NOTIFY");
        
        // Failures to build or send the response are logged, not thrown back to the caller.
        try
        {
            DsSipResponse response = subscriber.createResponse(responseCode, notifyRequest);
            serverTransaction.sendResponse(response);
        }
        catch (Exception e)
        {
            Log.log("LTP_STACK_ERROR", new Object[] { ltp, e });
        }
    }
}
