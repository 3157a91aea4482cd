package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

/**
* The Line configuration changed.
*/
public class LineConfigurationChangedEvent extends LineEvent{
	  static final long serialVersionUID = -202441737044523511L;

	  protected LineConfigurationChangedEvent(){ throw new IllegalStateException("invalid constructor");  };

	public LineConfigurationChangedEvent(Line line, Object xportSource){
		super(EventId.CONFIGURATION_CHANGED, line, xportSource);
	}
	/**
	* For event comparison
	*/
	public boolean equals(Object obj){
		// Only the transport source from the constructor is compared, not the line's DN as
		// LineEvent does.
		if (obj instanceof LineConfigurationChangedEvent){
			return (source.equals(((LineConfigurationChangedEvent)obj).getSource()));
		}else {
			return false;
		}
	}
	/**
	* For Event comparison
	*/
	public int hashCode(){
		// 0x1B*19 = 513 is a constant offset, and the source's hash matches what equals compares.
		return( (EventId.CONFIGURATION_CHANGED*19) +
			(getSource().hashCode())
		);
	}
	/**
	* Dispatch a Line Event object to a Line listener
	* @param l a LineListener
	*/
	public void dispatch(LineListener l) {
	     l.onLineConfigurationChanged(this);
	}
}
