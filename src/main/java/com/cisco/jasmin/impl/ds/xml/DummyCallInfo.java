package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.impl.ds.log.Log;

/**
 * Internal container class for a call information place holder. This dummy
 * object is used to carry session sequence no.
 */

public class DummyCallInfo extends CallInfo {

    protected DummyCallInfo() {
        // The super call must come first, so the throw happens after construction starts. Only the
        // cSeq constructor yields a usable instance.
        super("Dummy");
        throw new IllegalStateException("invalid constructor");
    }

    public DummyCallInfo(final long cSeq) {
        super("Dummy");
        setCSeq(cSeq);
    }

    // Verify and correct the info conveyed by this object
    public boolean validate() {
        // Always valid, since the object carries only the sequence number.
        return true;
    }

    // Dispatch this CallInfo object to appropriate callback method of the
    // specified listener
    public void dispatch(final CallInfoListener listener) {
        // Never calls the listener; it only logs at level 7.
        if (Log.isEnabled(Log.DEBUG)) {
            Log.debug("DummyCallInfo skip dispatch()");
        }
    }

}
