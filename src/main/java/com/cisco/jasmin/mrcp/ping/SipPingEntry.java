/*
 * Per-target ping record holding a state code, the time the last ping was sent (at first, the
 * creation time) and the callbacks waiting for that ping's result. SipPingHandler reads and sets
 * the state and time, and SipPingMessageImpl records the outcome and calls notifyListeners. Both
 * do this while holding the entry's monitor.
 */
package com.cisco.jasmin.mrcp.ping;

import com.cisco.jasmin.impl.ds.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SipPingEntry {
    
    public static final int INIT = 0 ;
    public static final int PENDING = 2 ;
    public static final int SUCCESS = 3 ;
    public static final int FAIL = 4 ;
    
    private long               timeStamp ;
   
    private int                state ;
    private List               list = Collections.synchronizedList(new ArrayList(3));

	public static final String VALID_ENTRY_STRING	= "VALID EXISTING ENTRY";
	public static final String SUCCESS_CODE_STRING	= "SUCCESS CODE ";
	public static final String FAILURE_CODE_STRING	= "FAILURE CODE ";
	public static final String OPTIONS_TIMEOUT_STRING = "OPTIONS PING TIMED OUT";
	public static final String ICMP_ERROR_STRING = "ICMP ERROR";

    SipPingEntry() {
        this.state      = INIT ;
        Calendar c = Calendar.getInstance (); 
        this.timeStamp = c.getTimeInMillis();
    }  

    public void setTimeStamp(long time) {
        this.timeStamp = time ;
    }
    
    public long getTimeStamp() {
        return(this.timeStamp) ;
    }

    public void setState(int state) {
        this.state = state ;
    }

    public int getState() {
        return(this.state) ;
    }
    
    public void addCallback(SipPingRespIntf cb) {
        if (Log.isEnabled(Log.DEBUG1)) {
            Log.debug1("SipPingEntry:addCallback() - "+cb) ;
        }
        // Duplicates by equals are skipped, so a callback registered twice during one ping is told
        // only once.
        if (!list.contains(cb)) {
            list.add(cb);
        }
    }
    
    public void notifyListeners(boolean result,String reasonString) {
        if (Log.isEnabled(Log.DEBUG3)) {
            Log.debug("MrcpPingEntry : size is  "+list.size()) ;
        }
        Iterator i = list.iterator();
        while (i.hasNext()) {
            ((SipPingRespIntf)i.next()).onPingResponse(result,reasonString);
        }
        // Clearing after notifying means each registration receives at most one result, and later
        // pings need fresh callbacks.
        list.clear();
    }
}
