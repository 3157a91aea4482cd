package com.cisco.jasmin.events;

import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;

public class LineOutOfServiceEvent extends LineEvent{
	   /* causes of failure */
	public static class Cause{
		/** There was a failure in the underlying transport to the provider
		*/
		public static final int PROVIDER_OUT_OF_SERVICE = 200;
		/** The user shutdown the Line.
		*/
		public static final int SHUTDOWN = 201;
		/** There was a subscription authentication error caused by an invalid subscription user id or password.
		*/
		public static final int SUBSCRIPTION_AUTHENTICATION_ERROR = 202;
		/** There was a subscription Error.
		*/
		public static final int SUBSCRIPTION_ERROR = 203;
		/** There was a registration authorization error caused by an invalid registation user id or password.
		*/
		public static final int REGISTRATION_AUTHENTICATION_ERROR = 204;
		/** There was a registration Error.
		*/
		public static final int REGISTRATION_ERROR = 205;
		/** The Line is not currently registered.
		*/
		public static final int LINE_UNREGISTERED = 206;
		/** The implementation does not support a feature which is required by the current configuration.
		*/
		public static final int IMPLEMENTATION_ERROR = 207;
		/** The device does not exist or is not currently registered.
		*/
		public static final int DEVICE_UNREGISTERED = 208;
		/** The device is not operating properly.
		*/
		public static final int DEVICE_FAILURE = 209;
		/** The cause is unknown.
		*/
		public static final int UNKNOWN = 210;

		public static final String toString(int cause){
			switch (cause){
				case PROVIDER_OUT_OF_SERVICE : return "PROVIDER_OUT_OF_SERVICE";
				case SHUTDOWN : return "SHUTDOWN";
				case SUBSCRIPTION_AUTHENTICATION_ERROR : return "SUBSCRIPTION_AUTHENTICATION_ERROR";
				case SUBSCRIPTION_ERROR : return "SUBSCRIPTION_ERROR";
				case REGISTRATION_AUTHENTICATION_ERROR : return "REGISTRATION_AUTHENTICATION_ERROR";
				case REGISTRATION_ERROR : return "REGISTRATION_ERROR";
				case LINE_UNREGISTERED : return "LINE_UNREGISTERED";
				case IMPLEMENTATION_ERROR : return "IMPLEMENTATION_ERROR";
				case DEVICE_UNREGISTERED : return "DEVICE_UNREGISTERED";
				case DEVICE_FAILURE : return "DEVICE_FAILURE";
				case UNKNOWN : return "UNKNOWN";
				default : return "unknown cause: " + cause;
			}
		}
	}
      static final long serialVersionUID = -5023943564550602398L;

	private final int cause;

	  protected LineOutOfServiceEvent(){ throw new IllegalStateException("invalid constructor");  };

	/**
	* @param line the line in question
	* @param cause the reason this line is outOfService
	* @param xportSource the source of the event
	*/
	public LineOutOfServiceEvent(Line line, int cause, Object xportSource){
		super(EventId.OUT_OF_SERVICE, line, xportSource);
		// cause is not checked against Cause, so an unlisted value is still stored and printed
		// through the default branch.
		this.cause = cause;
	}
	/**
	* Get the cause attribute. This value must come from the
	* <code>LineOutOfServiceEvent.Cause</code> values.
	*/
	public int getCause(){
		return cause;
	}

	/**
	 * This appends the cause name to LineEvent's text, for example ", cause=SHUTDOWN".
	 */
	public String toString(){
		return (super.toString() +
			", cause=" + Cause.toString(getCause())
		);
	}
	/**
	* Determine if two events are equal
	*/
	public boolean equals(Object obj){
		if (obj instanceof LineOutOfServiceEvent){
			LineOutOfServiceEvent e = (LineOutOfServiceEvent)obj;
			// id is not compared here, since every instance of this class carries OUT_OF_SERVICE.
			// Only cause and the line's DN decide equality.
			return ((cause == e.getCause()) && (line.getDN().equals((e.getLine()).getDN())));
		}else{
			return false;
		}
	}

	public int hashCode(){
		// For example, a DN hash h with OUT_OF_SERVICE (0x18 = 24) and SHUTDOWN (201) gives h +
		// 456 + 201 = h + 657.
		return( (line.getDN().hashCode())+ (id*19) + cause);
	}
	/**
	* Dispatch a Line Event object to a Line listener
	* @param l a LineListener
	*/
	public void dispatch(LineListener l) {
			l.onLineOutOfService(this);
	}
}
