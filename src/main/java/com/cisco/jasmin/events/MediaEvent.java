package com.cisco.jasmin.events;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;

/**
 * equals and hashCode are not overridden, so media events compare by identity as EventObject does.
 */
public abstract class MediaEvent extends TimedEvent {
	static final long serialVersionUID = 527421885537355109L;

	/**
	 * The ids 111 to 114 are shared by all media subclasses. toString returns a text containing
	 * the number for any other value.
	 */
	public static class EventId{
		/** Media has started
		*/
		public static final int MEDIA_STARTED = 111;
		/** Media has stopped
		*/
		public static final int MEDIA_STOPPED = 112;
		/** DTMF received
		*/
		public static final int DTMF_RECEIVED = 113;
		/** DTMF sent
		*/
		public static final int DTMF_SENT = 114;

		public static final String toString(final int eventId){
			switch (eventId){
				case MEDIA_STARTED: return "MEDIA_STARTED";
				case MEDIA_STOPPED: return "MEDIA_STOPPED";
				case DTMF_RECEIVED : return "DTMF_RECEIVED";
				case DTMF_SENT : return "DTMF_SENT";
				default: return "unknown Media eventId: " + eventId;
			}
		}
	}

	private final int eventId;
	private final MediaTerminal mediaTerminal;

	protected MediaEvent(){ throw new IllegalStateException("invalid constructor"); };

	/**
	* Create a media event.
	* @param eventId - this must be a value from the EventId
	*        class values
	* @param mediaTerminal - the affected MediaTerminal
	* @param xportSource - the source of the event
	*/
	protected MediaEvent(int eventId, MediaTerminal mediaTerminal, Object xportSource) {
		super(xportSource);
		// eventId is not range checked. A null mediaTerminal still aborts construction after it is
		// set.
		this.eventId=eventId;
		if  (mediaTerminal == null) throw new NullPointerException("Illegal null mediaTerminal");
		this.mediaTerminal = mediaTerminal;
	}
	/**
	* The affected Media Terminal
	*/
	public MediaTerminal getMediaTerminal() {
		return mediaTerminal;
	}
	/**
	* Print some information about this event to a String
	*/
	public String toString(){
		// The name comes from the id the subclass passed in.
		return EventId.toString(getEventId()) + " Event: " + mediaTerminal.toString();
	}
	public int getEventId(){
		return eventId;
	}
	/**
	* Dispatch a MediaTerminal event object to a MediaTerminal listener
	* @param l a MediaTerminalListener
	*/
	public abstract void dispatch(MediaTerminalListener l);
}
