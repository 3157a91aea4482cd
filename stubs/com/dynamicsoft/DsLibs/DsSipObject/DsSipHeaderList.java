// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsSipObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A snapshot list of headers; toString() gives their text, one "Name: value" line each. */
public class DsSipHeaderList implements Iterable<DsSipHeaderInterface> {
    private final List<DsSipHeaderInterface> list;

    DsSipHeaderList(List<? extends DsSipHeaderInterface> headers) { list = new ArrayList<>(headers); }

    @Override
    public Iterator<DsSipHeaderInterface> iterator() { return Collections.unmodifiableList(list).iterator(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DsSipHeaderInterface h : list) {
            sb.append(h).append("\r\n");
        }
        return sb.toString();
    }
}
