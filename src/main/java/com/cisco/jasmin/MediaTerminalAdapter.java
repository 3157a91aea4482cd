package com.cisco.jasmin;

import com.cisco.jasmin.events.DTMFReceivedEvent;
import com.cisco.jasmin.events.DTMFSentEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;

/**
 * This abstract class implements the com.cisco.jasmin.MediaTerminalListener interface.
 * It defines a simple adapter class that provides a no-op (dummy method)
 * implementation of each of the media terminal events defined in the
 * com.cisco.jasmin.MediaTerminalListener interface.
 */

public abstract class MediaTerminalAdapter implements MediaTerminalListener {

	/**
	 * All four MediaTerminalListener methods are no-ops here, so a subclass overrides only the
	 * media or DTMF events it needs. There is no state to set up.
	 */
	public MediaTerminalAdapter() {
		super();
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.MediaTerminalListener#onMediaStarted(com.cisco.jasmin.events.MediaStartedEvent)
	 */
	public void onMediaStarted(MediaStartedEvent event) {

	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.MediaTerminalListener#onMediaStopped(com.cisco.jasmin.events.MediaStoppedEvent)
	 */
	public void onMediaStopped(MediaStoppedEvent event) {
		
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.MediaTerminalListener#onDtmfReceived(com.cisco.jasmin.events.DTMFReceivedEvent)
	 */
	public void onDtmfReceived(DTMFReceivedEvent event) {
		
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.MediaTerminalListener#onDtmfSent(com.cisco.jasmin.events.DTMFSentEvent)
	 */
	public void onDtmfSent(DTMFSentEvent event) {
		
	}
	
}
