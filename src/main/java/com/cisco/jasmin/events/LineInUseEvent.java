package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

/**
* Line is in-use event.
*/
public class LineInUseEvent extends LineEvent{
      static final long serialVersionUID = -8224075751370672468L;

	  protected LineInUseEvent() { throw new IllegalStateException("invalid constructor");  };

	public LineInUseEvent(Line line, Object xportSource){
		// The id is fixed to IN_USE (0x1A). A null line throws NullPointerException in LineEvent.
		super(EventId.IN_USE, line, xportSource);
	}
	/**
	* Dispatch a Line Event object to a Line listener
	* @param l a LineListener
	*/
	public void dispatch(LineListener l) {
	     l.onLineInUse(this);
	}
}
