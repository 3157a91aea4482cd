// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipEvents;

import com.dynamicsoft.DsLibs.DsSipDialog.DsSipDialogState;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipEventHeader;

/** The dialog of a subscription; here only the holder of its subscriber. */
public class DsSipSubscribeDialog {
    private final DsSipSubscriber subscriber;

    DsSipSubscribeDialog(DsSipSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * Adds a subscription usage to an INVITE dialog (no SUBSCRIBE is sent): NOTIFYs in that dialog for the package (the
     * Event header's, else p's) reach cb. The expires argument is not needed: nothing is refreshed.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipDialogState s, DsSipEventPackage p, DsSipEventHeader ev,
            long expires, DsSipSubscriberInterface cb) {
        String pkg = (ev != null ? ev.getPackage() : p.getName()).toString();
        DsSipSubscriber sub = new DsSipSubscriber(cb, s.getCallId().toString(), s.getLocalTag().toString(), pkg, null);
        DsSipSubscriptionManager.add(sub);
        return new DsSipSubscribeDialog(sub);
    }

    public DsSipSubscriber getSubscriber() {
        return subscriber;
    }
}
