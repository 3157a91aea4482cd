// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipMime;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

/** A body kept as raw bytes. */
public class DsMimeUnparsedBody extends DsMimeBody {
    private final DsByteString bytes;

    public DsMimeUnparsedBody(DsByteString bytes) {
        super(null);
        this.bytes = bytes;
    }

    public DsByteString getBytes() { return bytes; }

    public DsMimeEntity getContainingEntity() { return entity; }

    @Override
    public DsByteString encode() { return bytes; }
}
