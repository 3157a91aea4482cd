// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Content-Disposition header. */
public class DsSipContentDispositionHeader extends DsSipStringHeader {
    /** A value such as "signal" or "signal;handling=optional". */
    public DsSipContentDispositionHeader(DsByteString value) { super(value); }

    DsSipContentDispositionHeader() { }

    @Override
    public int getHeaderID() { return Headers.CONTENT_DISPOSITION; }

    /** Sets the ";handling=" parameter. */
    public void setHandling(DsByteString handling) {
        setValue(Headers.withParam(text(), "handling", handling.toString()));
    }
}
