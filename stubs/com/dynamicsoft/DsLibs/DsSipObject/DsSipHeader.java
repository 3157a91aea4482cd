// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** A SIP header; written as getTokenC() followed by getValue(). Headers hold no reference to a message. */
public abstract class DsSipHeader implements DsSipHeaderInterface, Cloneable {
    /** The header name, from the header-ID table. */
    public DsByteString getToken() { return new DsByteString(Headers.nameOf(getHeaderID())); }

    public DsByteString getCompactToken() { return getToken(); }

    /** The header name followed by ": ". */
    public DsByteString getTokenC() { return new DsByteString(getToken() + ": "); }

    /** An independent copy, so that changing it leaves this header alone. */
    DsSipHeader copy() {
        try {
            return (DsSipHeader) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        DsByteString value = getValue();
        return getTokenC() + (value == null ? "" : value.toString());
    }
}
