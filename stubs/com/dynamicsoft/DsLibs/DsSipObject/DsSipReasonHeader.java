// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserException;
import com.dynamicsoft.DsLibs.DsSipParser.DsSipParserListenerException;

/** The Reason header. */
public class DsSipReasonHeader extends DsSipStringHeader {
    /** A value such as "Q.850;cause=47", or free text. */
    public DsSipReasonHeader(DsByteString value) throws DsSipParserException, DsSipParserListenerException {
        super(checked(value));
    }

    private static DsByteString checked(DsByteString value) throws DsSipParserException {
        if (value == null || value.toString().trim().isEmpty()) {
            throw new DsSipParserException("empty Reason header");
        }
        return value;
    }

    DsSipReasonHeader() { }

    @Override
    public int getHeaderID() { return Headers.REASON; }
}
