package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;

public class MediaStoppedEvent extends MediaEvent{
      static final long serialVersionUID = 7879063545915516175L;

	private final boolean remoteDisconnect;

	  protected MediaStoppedEvent(){
		throw new IllegalStateException("invalid constructor");
		};

	/**
	* Create a MediaTerminal event.
	*/
	public MediaStoppedEvent(MediaTerminal mediaTerminal, Object source, boolean isRemoteDisconnect) {
		// The id is fixed to MEDIA_STOPPED (112). Note that source comes before the flag in this
		// constructor's arguments.
		super(EventId.MEDIA_STOPPED, mediaTerminal, source);
		// The flag is stored as given, and isRemoteDisconnect reports it.
		remoteDisconnect = isRemoteDisconnect;
	}

	/**
	* Dispatch a MediaTerminal Method for this event
	* @param l a MediaTerminalListener
	*/
	public void dispatch(MediaTerminalListener l) {
		l.onMediaStopped(this);
	}

	/**
	* Was this disconnected by the remote endpoint?
	*/
	public boolean isRemoteDisconnect(){
		return remoteDisconnect;
	}

}
