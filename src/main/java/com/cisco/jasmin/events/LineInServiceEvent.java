package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

/**
* Line is in-service event.
*/
public class LineInServiceEvent extends LineEvent{
	  static final long serialVersionUID = -1507400916663002428L;

	  protected LineInServiceEvent(){ throw new IllegalStateException("invalid constructor");  };

	public LineInServiceEvent(Line line, Object xportSource){
		// The id is fixed to IN_SERVICE (0x17). A null line throws NullPointerException in
		// LineEvent.
		super(EventId.IN_SERVICE, line, xportSource);
	}
	/**
	* Dispatch a Line Event object to a Line listener
	* @param l a LineListener
	*/
	public void dispatch(LineListener l) {
	     l.onLineInService(this);
	}
}
