package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;

/**
* an incoming DTMF event
*/
public class DTMFReceivedEvent extends DTMFEvent {
	static final long serialVersionUID = 3376432530345837363L;

	protected DTMFReceivedEvent() {
		throw new IllegalStateException("invalid constructor");
	};

	public DTMFReceivedEvent(MediaTerminal mediaTerminal, String dtmf,
		Object source) {
		// The id is fixed to DTMF_RECEIVED (113). A null mediaTerminal or dtmf throws
		// NullPointerException in the superclasses.
		super(EventId.DTMF_RECEIVED, mediaTerminal, dtmf, source);
	}

	/**
	* Dispatch method for this event
	* @param l a <code>MediaTerminalListener</code> to dispatch the event to
	*/
	public void dispatch(MediaTerminalListener l) {
		l.onDtmfReceived(this);
	}
}
