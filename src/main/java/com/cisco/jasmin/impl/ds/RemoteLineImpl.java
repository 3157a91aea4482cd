/*
 * A Line that reports itself as non-local. It creates only dummy media terminals and joins or
 * leaves the provider's remote-line set through the AbstractLine hooks.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.impl.ds.log.Log;

public class RemoteLineImpl extends AbstractLine implements Line {

    /**
     * Always throws, so lines are built only with a provider and dn.
     */
    protected RemoteLineImpl() {
        throw new IllegalStateException("invalid constructor");
    }

    RemoteLineImpl(ProviderImpl provider, String dn) {
        super(provider, dn);
        if (Log.isEnabled(Log.DEBUG3)) {
            Log.debug3(toString() + " created.");
        }
    }

    @Override
    public MediaTerminal createMediaTerminal() {
        // Each call returns a new DummyMediaTerminal for the provider.
        return new DummyMediaTerminal(provider);
    }

    @Override
    void addToProvider() {
        this.provider.addRemoteLine(this);
    }

    @Override
    void removeFromProvider() {
        this.provider.removeRemoteLine(this);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public final String toString() {
        StringBuffer tmp = new StringBuffer(128);
        tmp.append(getProvider().getName())
           .append("-Line-")
           .append(getDN());
        if (address != null) {
            tmp.append(", (")
               .append(address)
               .append(')')
               ;
        }
        return tmp.toString();
    }

}
