// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipMime;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;

/** A MIME body; toString() and encode() give its serialised bytes. */
public abstract class DsMimeBody {
    DsMimeEntity entity;
    private DsByteString contentType;

    // stand-in glue: the content type a body reports while no entity holds it
    protected DsMimeBody(DsByteString contentType) { this.contentType = contentType; }

    public DsByteString getContainingEntityContentType() {
        return entity != null ? entity.getContentType() : contentType;
    }

    public void setContainingEntityContentType(DsByteString type) {
        contentType = type;
        if (entity != null) {
            entity.setType(type);
        }
    }

    public abstract DsByteString encode();

    @Override
    public String toString() { return encode().toString(); }
}
