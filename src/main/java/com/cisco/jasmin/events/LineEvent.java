package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

/**
* Event is fired on Line state change
*/
public abstract class LineEvent extends TimedEvent {
	static final long serialVersionUID = -864561029310537702L;
   /* event types */
    public static class EventId{
	/** Line is in service. */
	public static final int IN_SERVICE = 0x17;
	/** Line is out of service. */
	public static final int OUT_OF_SERVICE = 0x18;
	/** Line is idle. */
	public static final int IDLE = 0x19;
	/** Line is in use. */
	public static final int IN_USE = 0x1A;
	/** Line Configuration has changed.  */
	public static final int CONFIGURATION_CHANGED = 0x1B;

	/**
	 * Any value other than the five ids gives a text containing the number, never null.
	 */
	public static final String toString(int eventId){
		switch (eventId){
			case IN_SERVICE : return "IN_SERVICE";
			case OUT_OF_SERVICE : return "OUT_OF_SERVICE";
			case IDLE : return "IDLE";
			case IN_USE :return "IN_USE";
			case CONFIGURATION_CHANGED :return "CONFIGURATION_CHANGED";
			default: return "unknown Line eventId: " + eventId;
		}
	}
    }

    /**
     * id is not range checked, so subclasses must pass one of the EventId values.
     */
    protected final int id;
    protected final Line line;

    protected LineEvent(){  throw new IllegalStateException("invalid constructor");  };

    /**
    * Create a line event.
    * @param id The values must come from the appropriate EventID value
    * @param line The affected Line
    * @param xportSource the source of the event
    */
    protected LineEvent(int id,  Line line, Object xportSource ){
            super(xportSource);
	    this.id= id;
            // id is assigned first, but a null line still aborts construction, so no event without
            // a line exists.
            if (line == null) throw new NullPointerException("Illegal null line");
            this.line=line;
    }
    /**
    * The id of this event
    */
    public int getId() { return id; }

    /**
    * The affected line
    */
    public Line getLine() { return line;  }

    /**
    * For hashCode() consistency.
    */
    public boolean equals(Object obj){
        if (obj instanceof LineEvent){
            LineEvent e = (LineEvent)obj;
            // Equality goes by id and the line's DN, so two distinct Line objects with the same DN
            // compare equal.
            return ( (id == e.getId()) && (line.getDN().equals((e.getLine()).getDN())) );
        }else {
            return false;
        }
    }
    /**
    * For event comparison
    */
    public int hashCode(){
		// For example, a DN hash h with IN_USE (0x1A = 26) gives h + 494.
		return( line.getDN().hashCode() + (id * 19));
    }
    /**
    * Print some information about this event
    */
    public String toString() {
            StringBuffer sb = new StringBuffer(256);
            sb.append("Line-").append(EventId.toString(getId())).append("-Event: ").append(getLine().toString());
            return sb.toString();
    }
    /**
    * Dispatch a Line event object to a Line listener
    * @param l the LineListener to dispatch to
    */
    public abstract void dispatch(LineListener l);
}
