package com.cisco.jasmin.impl.ds.xml;

/**
 * Internal container class for call merging info parsed from a XML document. It
 * is the super class of {@link com.cisco.jasmin.impl.ds.xml.CallConferencedInfo
 * CallConferencedInfo} and
 * {@link com.cisco.jasmin.impl.ds.xml.CallTransferredInfo
 * CallTransferredInfo}.
 */

public abstract class CallMergingInfo extends CallInfo {

    /**
     * Decides the result of validate(). The gcId constructor leaves it null, so the parser assigns
     * it directly after construction.
     */
    protected String survivedGlobalCallId = null;

    protected String[] allGlobalCallIds = null;

    /**
     * Always throws. Instances come only through the gcId constructor.
     */
    CallMergingInfo() {
        throw new IllegalStateException("invalid constructor");
    }

    // For sub-class use
    protected CallMergingInfo(final String gcId) {
        super(gcId);
    }

    public String getSurvivedGlobalCallId() {
        return survivedGlobalCallId;
    }

    public String[] getAllGlobalCallIds() {
        return allGlobalCallIds;
    }

    /**
     * Needs at least two ids whenever the first equals the survived id. Example: {"A","B"} with
     * survived "A" gives "B", and with survived "B" gives "A". A first id that validate() made null
     * gives null.
     */
    public String getConsultGlobalCallId() {
        final String[] tmp = getAllGlobalCallIds();
        return getSurvivedGlobalCallId().equals(tmp[0]) ? tmp[1] : tmp[0];
    }

    // Verify and correct the info conveyed by this object
    public boolean validate() {
        if (!super.validate())
            return false;
        // Check the survivedGlobalCallId
        survivedGlobalCallId = verifyNonEmptyString(survivedGlobalCallId);
        // Check the allGlobalCallIds
        if (allGlobalCallIds != null) {
            for (int i = 0; i < allGlobalCallIds.length; i++) {
                allGlobalCallIds[i] = verifyNonEmptyString(allGlobalCallIds[i]);
            }
        }
        // Entries of allGlobalCallIds are rewritten in place but never fail validation. Only a
        // null survived id does.
        return survivedGlobalCallId != null;
    }

    // Get the CallMergingInfo object as a String
    void getInfo(final StringBuffer sb) {
        sb.append(": survivedGcId=").append(survivedGlobalCallId)
                .append(", allGlobalCallIds= (");
        // A null array prints as "()". Otherwise each id is followed by a space, e.g. "(A B )".
        if (allGlobalCallIds != null) {
            for (int i = 0; i < allGlobalCallIds.length; i++) {
                sb.append(allGlobalCallIds[i]).append(' ');
            }
        }
        sb.append(')');
    }

}
