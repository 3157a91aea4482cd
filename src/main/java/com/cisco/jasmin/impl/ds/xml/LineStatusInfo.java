/*
 * Holds the address, basic, active/idle and note values of one line's status, plus a sequence
 * number set through setCSeq. Entries link through next into a chain, and toString prints this
 * entry and every entry after it.
 */
package com.cisco.jasmin.impl.ds.xml;

import com.cisco.jasmin.impl.ds.log.Log;

/**
 * Internal container class for LINE Status information conveyed by a XML
 * document.
 */

public class LineStatusInfo {

    String address = null;

    int statusCnt = 0;

    String basic = null;

    int basicCnt = 0;

    String activeIdle = null;

    int activeIdleCnt = 0;

    String note = null;

    /**
     * Stays 0 until setCSeq is called.
     */
    private long cSeq = 0;

    /**
     * Points to the following entry in the chain, or null at its end.
     */
    LineStatusInfo next = null;

    LineStatusInfo() {
    }

    public String getAddress() {
        return address;
    }

    public String getBasic() {
        return basic;
    }

    public String getActiveIdle() {
        return activeIdle;
    }

    public String getNote() {
        return note;
    }

    public LineStatusInfo getNext() {
        return next;
    }

    public long getCSeq() {
        return cSeq;
    }

    public void setCSeq(final long seq) {
        cSeq = seq;
    }

    // Get the LineStatusInfo as a String
    public String toString() {
        final StringBuffer sb = new StringBuffer(1024);
        sb.append("LineStatusInfo: address=").append(address).append(", basic=").append(basic)
                .append(", activeIdle=").append(activeIdle).append(", note=").append(note)
                .append(", cSeq=").append(Long.toString(cSeq));
        // Recurses into next, so the text covers the rest of the chain, one entry per line.
        if (next != null) {
            sb.append(Log.LINE_SEPARATOR).append(next.toString());
        }
        return sb.toString();
    }

}
