/*
 * Identifies a call by a global call-id string plus a local sequence number. Equality, hash code
 * and string form use only the global id, so two instances that differ only in their sequence
 * number are equal and hash alike.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;

/**
 * Implementation of Call.CallId
 */
class CallIdImpl implements Call.CallId
{
    private final String globalCallId;
    private final int localSequentialNumber;

    protected CallIdImpl()
    {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * The global id is required because equals, hashCode and toString dereference it; the sequence
     * number is not checked.
     */
    CallIdImpl(final String globalCallId, final int localSequentialNumber)
    {
        super();

        if (globalCallId == null)
        {
            throw new NullPointerException("illegal null globalCallId");
        }

        this.globalCallId = globalCallId;
        this.localSequentialNumber = localSequentialNumber;
    }

    ////////////////////// Override /////// /////////////////////////
    public String getGlobalCallId()
    { return globalCallId; }

    public int getLocalSequentialNumber()
    { return localSequentialNumber; }

    public boolean equals(final Object obj)
    {
        if (obj instanceof CallIdImpl)
        {
            return globalCallId.equals(((CallIdImpl) obj).getGlobalCallId());
        }

        return false;
    }

    public int hashCode()
    { return globalCallId.hashCode(); }

    public String toString()
    { return globalCallId; }
}
