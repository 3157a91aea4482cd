package com.cisco.jasmin.impl.ds.xml;

/**
 * Internal container class for an extended call transferred information
 * conveyed by a XML document. It is a subclass of
 * {@link com.cisco.jasmin.impl.ds.xml.CallMergingInfo CallMergingInfo}.
 */

public class CallTransferredInfo extends CallMergingInfo {

    String transferor = null;

    String transferee = null;

    String transferTarget = null;

    /**
     * Always throws. Only the gcId constructor yields an instance.
     */
    CallTransferredInfo() {
        throw new IllegalStateException("invalid constructor");
    }

    // For sub-class use
    protected CallTransferredInfo(final String gcId) {
        super(gcId);
    }

    public String getTransferor() {
        return transferor;
    }

    public String getTransferee() {
        return transferee;
    }

    public String getTransferTarget() {
        return transferTarget;
    }

    // Verify and correct the info conveyed by this object
    public boolean validate() {
        if (!super.validate())
            return false;
        // Check the transferor
        transferor = verifyAddress(transferor);
        // Missing addresses become "UnknownDN". Once validate() gets past the super check, these
        // three fields are never null.
        if (transferor == null)
            transferor = "UnknownDN";
        // Check the transferee
        transferee = verifyAddress(transferee);
        if (transferee == null)
            transferee = "UnknownDN";
        // Check the transferTarget
        transferTarget = verifyAddress(transferTarget);
        if (transferTarget == null)
            transferTarget = "UnknownDN";
        // Check the allGlobalCallIDs
        String[] tmp = getAllGlobalCallIds();
        // Exactly two ids are required, because getConsultGlobalCallId indexes both slots.
        return tmp != null && tmp.length == 2;
    }

    // Dispatch this CallTransferredInfo object to appropriate callback method
    // of the specified
    // CallInfoListener object
    public void dispatch(final CallInfoListener listener) {
        // The listener callback is chosen by the concrete subclass, so each info type reaches its
        // own method.
        listener.onCallTransferred(this);
    }

    // Get the CallTransferredInfo as a String
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("CallTransferredInfo");
        // The merge ids are written between the class name and the transfer fields.
        super.getInfo(sb);
        sb.append(", transferor=").append(transferor)
                .append(", transferee=").append(transferee)
                .append(", transferTarget=").append(transferTarget);
        return sb.toString();
    }

}
