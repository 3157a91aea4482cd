// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.util.Arrays;

/** A header whose value is kept as a plain string; also the home of unknown (extension) headers, with their name. */
public class DsSipStringHeader extends DsSipHeader {
    private final String name;
    private DsByteString value;

    public DsSipStringHeader() { this.name = null; }

    public DsSipStringHeader(byte[] value) { this(value, 0, value.length); }

    public DsSipStringHeader(byte[] value, int offset, int count) {
        this();
        this.value = new DsByteString(Arrays.copyOfRange(value, offset, offset + count));
    }

    public DsSipStringHeader(DsByteString value) {
        this();
        this.value = value;
    }

    DsSipStringHeader(String name) { this.name = name; }

    void setValue(String text) { value = new DsByteString(text); }

    /** The value as text, "" when unset. */
    String text() { return value == null ? "" : value.toString(); }

    @Override
    public int getHeaderID() { return name == null ? Headers.UNKNOWN : Headers.idOf(name); }

    @Override
    public DsByteString getToken() { return name == null ? super.getToken() : new DsByteString(name); }

    @Override
    public DsByteString getValue() { return value; }
}
