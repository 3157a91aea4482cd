// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A binary-safe byte string; text is read and written as ISO-8859-1. */
public class DsByteString {
    private final byte[] data;

    public DsByteString(String s) { this.data = s.getBytes(StandardCharsets.ISO_8859_1); }

    public DsByteString(byte[] bytes) { this.data = bytes.clone(); }

    public DsByteString append(DsByteString other) {
        byte[] r = Arrays.copyOf(data, data.length + other.data.length);
        System.arraycopy(other.data, 0, r, data.length, other.data.length);
        return new DsByteString(r);
    }

    public int indexOf(DsByteString sub) { return toString().indexOf(sub.toString()); }

    public boolean equalsIgnoreCase(DsByteString other) { return other != null && toString().equalsIgnoreCase(other.toString()); }

    public char charAt(int i) { return (char) (data[i] & 0xFF); }

    public byte[] toByteArray() { return data.clone(); }

    public byte[] getBytes() { return data.clone(); }

    public int length() { return data.length; }

    public int offset() { return 0; }

    @Override
    public boolean equals(Object o) { return o instanceof DsByteString && Arrays.equals(data, ((DsByteString) o).data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() { return new String(data, StandardCharsets.ISO_8859_1); }
}
