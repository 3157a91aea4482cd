/*
 * Builds upper-case, time-based call ids formatted like a time-based UUID, with a MAC address
 * string as the final field. getNext is synchronized, so the last time and the clock sequence are
 * updated together across threads.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.util.HexUtil;

class GlobalCallIdGenerator {

    final static short              VERSION       = (short) 0x1000;
    final static short              RESERVED      = (short) 0x4000;

    /**
     * Used as the last id field when the constructor receives null.
     */
    private String                  localMACAddress = "001125AE2A68";
    private long                    lastUTCTime = 0;
    private short                   clockSequence = 0;

    
    protected GlobalCallIdGenerator() {
        //do not allow
    }

    GlobalCallIdGenerator(String macAddress) {
        if (macAddress != null)
            localMACAddress = macAddress;
    }

    synchronized String getNext() {
        
        final long time = System.currentTimeMillis();
        
        // On the same or an earlier millisecond, clockSequence is incremented so ids differ. It is
        // never reset, and masking keeps only 14 bits, so it wraps after 16384 values.
        if ( lastUTCTime >= time ) {          
            ++clockSequence;
        }
        else {
            lastUTCTime = time;
        }
        
        // Example: time 0x123456789 gives timeLow 0x23456789, timeMid 0x0001 and
        // timeHighAndVersion 0x1000; clockSequence 5 gives 0x4005.
        int  timeLow = (int) (time & 0xFFFFFFFF);
        short timeMid = (short) ( (time >> 32 ) & 0xFFFF);
        
        int tmp = (int) (time >> 48) & 0xFFFF;
        short timeHighAndVersion = (short) ( (tmp & 0x0FFF ) | VERSION);

        short clockSequenceAndReserved = (short) ((clockSequence & 0x3FFF ) | RESERVED);

            
        String gcId = HexUtil.intToHex(timeLow) + '-' +
                      HexUtil.shortToHex(timeMid) + '-' +
                      HexUtil.shortToHex(timeHighAndVersion) + '-' +
                      HexUtil.shortToHex(clockSequenceAndReserved) + '-' +
                      localMACAddress;
                      
        return gcId.toUpperCase();
    }
}
