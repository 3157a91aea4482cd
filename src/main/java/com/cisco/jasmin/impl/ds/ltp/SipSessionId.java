package com.cisco.jasmin.impl.ds.ltp;

import com.dynamicsoft.DsLibs.DsSipObject.DsByteString;
import com.dynamicsoft.DsLibs.DsSipObject.DsSipStringHeader;

/**
 * Represents the <code>Session-ID</code> header. <br>
 * Either the token or the compact token are used to create an id.
 */
public final class SipSessionId extends DsSipStringHeader
{
//Header Token, case-insensitive
public final static DsByteString  sToken = new DsByteString("Session-ID");

    public final static byte sID = 104;
    /**
     * The compact form is the same full name, so getCompactToken and getToken return equal
     * strings.
     */
    public final static DsByteString  sCompactToken = new DsByteString("Session-ID");

    
    private static final long serialVersionUID = -4581535542456890689L;

    // The following contains the token used when this entity
    // is being converted to a byte string.
    public final static DsByteString BS_SESSION_ID_TOKEN = 
        new DsByteString ("Session-ID: ");

    public SipSessionId() {
        super();
    }

    public SipSessionId(byte[] value) {
        super(value);
    }

    public SipSessionId(byte[] value, int offset, int count) {
        super(value, offset, count);
    }

    public SipSessionId(DsByteString value) {
        super(value);
    }


    /**
     * Interface method, returns a ByteString representation of the long
     * form token name that identifies this header.
     */
    public DsByteString getToken ()
    {
        return sToken; 
    }

    /**
     * Interface method, returns a ByteString representation of the short
     * form token name that identifies this header.
     */
    public DsByteString getCompactToken ()
    {
        return sCompactToken;
    }

    public final DsByteString getTokenC ()
    {
        // Used when writing the header out: the name already carries the colon and space
        // separator.
        return BS_SESSION_ID_TOKEN; 
    }

    /** Returns the ID of this header, which is used to differentiate
	kinds of headers. */
    public final int getHeaderID ()
    {
	// Constant per class, so every Session-ID header reports the same ID.
	return sID;
    }
    
    /**
     * Equality and hashing both delegate to the parent, keeping them consistent with each other.
     */
    public boolean equals(Object other)
    {
    	return super.equals(other);
    }
    
    public int hashCode()
    {
    	return super.hashCode();
    }
}
