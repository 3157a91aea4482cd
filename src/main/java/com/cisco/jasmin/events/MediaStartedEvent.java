package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;

public class MediaStartedEvent extends MediaEvent{
	static final long serialVersionUID = -1877800706916136950L;

	  protected MediaStartedEvent() {
		throw new IllegalStateException("invalid constructor");
	};

	/**
	* Create a MediaTerminal event.
	*/
	public MediaStartedEvent(MediaTerminal mediaTerminal, Object source) {
		// The id is fixed to MEDIA_STARTED (111). A null mediaTerminal throws NullPointerException
		// in MediaEvent.
		super(EventId.MEDIA_STARTED, mediaTerminal, source);
	}

	/**
	* Dispatch a MediaTerminal Method for this event
	* @param l a MediaTerminalListener
	*/
	public void dispatch(MediaTerminalListener l) {
		l.onMediaStarted(this);
	}
}
