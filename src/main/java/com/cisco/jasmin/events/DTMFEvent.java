/*
 * Base for the DTMF media events: passes the event id, terminal and source up to MediaEvent, keeps
 * a required DTMF string, and appends it to the inherited toString text.
 */
package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;

/**
* an abstract DTMF event
*/
public abstract class DTMFEvent extends MediaEvent {
	static final long serialVersionUID = -6819595908109795492L;

	private final String dtmf;

	protected DTMFEvent(){
		throw new IllegalStateException("invalid constructor");
	};

	protected DTMFEvent(int id, MediaTerminal mediaTerminal, String dtmf, Object source){
		super(id,  mediaTerminal, source);
		// Null dtmf is rejected here, after the super call has already checked the terminal.
		if (dtmf == null)throw new NullPointerException("Illegal null dtmf");
		this.dtmf=dtmf;
	}

	public String toString(){
		return (super.toString() + ", dtmf=" + this.dtmf);
	}
	/** get the DTMF string
	*/
	public String getDTMF(){
		return dtmf;
	}
}
