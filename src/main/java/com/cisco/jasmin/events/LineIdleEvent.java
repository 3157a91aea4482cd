package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

/**
* Line is idle event.
*/
public class LineIdleEvent extends LineEvent{
      static final long serialVersionUID = -7031170478856147072L;

	  protected LineIdleEvent(){ throw new IllegalStateException("invalid constructor");  };

	public LineIdleEvent(Line line, Object xportSource){
		// The id is fixed to IDLE (0x19). A null line throws NullPointerException in LineEvent.
		super(EventId.IDLE, line, xportSource);
	}
	/**
	* Dispatch a Line Event object to a Line listener
	* @param l a LineListener
	*/
	public void dispatch(LineListener l) {
	     l.onLineIdle(this);
	}
}
