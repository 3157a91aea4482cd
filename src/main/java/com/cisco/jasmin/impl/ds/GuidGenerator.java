package com.cisco.jasmin.impl.ds;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Random;

/**
 * Guid Generator creates GUID's to be used as Unique ID and Cisco GUID.
 * 
 */
public class GuidGenerator {
    private static GuidGenerator instance = null;

    public static final long                MASK32 = 0xffffffffL;
    public static final long                MASK28 = 0x0fffffffL;
    public static final long                VERSION = 0x10000000L;
    public static final int                 UNIQUE_SEED = 0x0000abcd;
    public static final int                 MAX_UNIQUE_FIELD=0x5fffffff;
    private static String                   field1 = "";
    private static int                      field4 = 0xabcd;
    
    GuidGenerator() {
    }

    /**
     * Returns an Instance of this class.
     * @return the shared instance
     */
    public synchronized static GuidGenerator getInstance() {
        // Lazily created under the class lock; field1 is filled only here, so generateGuid expects
        // getInstance to have run.
        if (instance == null) {
            instance = new GuidGenerator();
            setIpAddrField();
        }
        return instance;
   }
    
    
    /**
     * Sets the first field of the GUID with the hash of the local host address.
     */
    public static void setIpAddrField() {
        int hashCode = 0;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hashCode = addr.hashCode();
            if (hashCode < 0) {
                hashCode = -hashCode;
            }
        }
        // Fall back to a random number if the local host cannot be resolved.
        catch (Exception exp) {
             hashCode = (new Random()).nextInt(Integer.MAX_VALUE);
        }
        
        // Masking to unsigned 32 bits always gives exactly eight hex digits, even when negation
        // leaves Integer.MIN_VALUE negative.
        field1 = String.format("%08x", hashCode & MASK32).toUpperCase(Locale.ENGLISH);

    }

    /**
     * Generates Cisco style-GUID.
     * @return GUID
     */
    public String generateGuid() {
        
        //Get the current time.
        long time = System.currentTimeMillis();

        //field2 - lower 32 bits of time.
        String field2 = String.format("%08x", time & MASK32).toUpperCase(Locale.ENGLISH);
        
        //field3 - next 28 bits of time with the version bit.
        long f3= ((time >> 32) & MASK28) | VERSION;
        String field3 = String.format("%08x", f3 & MASK32).toUpperCase(Locale.ENGLISH);

        int f4 = getUniqueNumber();

        String field4 = String.format("%08x", (f4 & MASK32)).toUpperCase(Locale.ENGLISH);
            

        // The order is time-low, host field, counter, then time-high, eight hex digits each. For
        // example, time 0x18C12345678 gives "12345678" first and "1000018C" last.
        return field2 + field1 + field4 + field3;
    }

    /**
     * This Method is used to get unique assigned number
     * for GuidGenerator class
     * @return unique assigned number
     */

    synchronized private int getUniqueNumber() {
        // Returned values run from 0xABCE up to 0x60000000, then restart at 0xABCE.
        if(field4 > MAX_UNIQUE_FIELD) {
             field4 = UNIQUE_SEED;
        }
        return ++field4;
    }
}
