package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;

/**
* an outgoing DTMF event
*/
public class DTMFSentEvent extends DTMFEvent {
	static final long serialVersionUID = 2493620418038884820L;

	protected DTMFSentEvent() {
		throw new IllegalStateException("invalid constructor");
	};

	public DTMFSentEvent(MediaTerminal mediaTerminal, String dtmf,
		Object source) {
		// The id is fixed to DTMF_SENT (114). A null mediaTerminal or dtmf throws
		// NullPointerException in the superclasses.
		super(EventId.DTMF_SENT, mediaTerminal, dtmf, source);
	}

	/**
	* Dispatch method for this event
	* @param l a <code>MediaTerminalListener</code> to dispatch the event to
	*/
	public void dispatch(MediaTerminalListener l) {
		l.onDtmfSent(this);
	}
}
