// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Subscription-State header. */
public class DsSipSubscriptionStateHeader extends DsSipStringHeader {
    public DsSipSubscriptionStateHeader(DsByteString value) { super(value); }

    DsSipSubscriptionStateHeader() { }

    @Override
    public int getHeaderID() { return Headers.SUBSCRIPTION_STATE; }
}
