// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

/** The Content-Type header; getValue() gives the full value with parameters. */
public class DsSipContentTypeHeader extends DsSipStringHeader {
    DsSipContentTypeHeader() { }

    DsSipContentTypeHeader(String value) { setValue(value); }

    @Override
    public int getHeaderID() { return Headers.CONTENT_TYPE; }

    /** Replaces the value; the argument may carry parameters ("multipart/mixed;boundary=b"). */
    public void setMediaType(DsByteString mediaType) { setValue(mediaType.toString()); }
}
