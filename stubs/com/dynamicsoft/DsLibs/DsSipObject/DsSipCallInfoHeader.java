// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Call-Info header. */
public class DsSipCallInfoHeader extends DsSipStringHeader {
    /** A bare URI ("sip:host:port"), written as "&lt;uri&gt;". */
    public DsSipCallInfoHeader(DsByteString uri) { super(new DsByteString("<" + uri + ">")); }

    public DsSipCallInfoHeader(DsURI uri) { this(new DsByteString(uri.toString())); }

    DsSipCallInfoHeader() { }

    @Override
    public int getHeaderID() { return Headers.CALL_INFO; }

    /** Sets or replaces a parameter; the value is written as given (quotes included), or quoted if it holds a space (no token). */
    public void setParameter(DsByteString name, DsByteString value) {
        String v = value.toString();
        setValue(Headers.withParam(text(), name.toString(), v.indexOf(' ') < 0 || v.startsWith("\"") ? v : '"' + v + '"'));
    }
}
