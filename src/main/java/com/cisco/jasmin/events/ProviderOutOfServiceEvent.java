package com.cisco.jasmin.events;

import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;

public class ProviderOutOfServiceEvent extends ProviderEvent{
	/**
	 * Cause codes are 101 to 104 plus REGISTRATION_ERROR at 205, the same value as
	 * LineOutOfServiceEvent.Cause.REGISTRATION_ERROR. Any other value prints as "invalid cause: "
	 * followed by the number.
	 */
	public static class Cause{
		/** There was a failure in the underlying transport to the provider
		*/
		public static final int HEARTBEAT_FAILURE = 101;
		/** There was an authentication error.
		*/
		public static final int AUTHENTICATION_ERROR = 102;
		/** The implementation does not support a feature which is required by the current configuration.
		*/
		public static final int IMPLEMENTATION_ERROR = 103;
		/** Registration Error.
		*/
		public static final int REGISTRATION_ERROR = 205;
		/** Unknown Error.
		*/
		public static final int UNKNOWN = 104;

		public static final String toString(int cause){
			switch (cause){
				case HEARTBEAT_FAILURE: return "HEARTBEAT_FAILURE";
				case AUTHENTICATION_ERROR : return "AUTHENTICATION_ERROR";
				case IMPLEMENTATION_ERROR : return "IMPLEMENTATION_ERROR";
				case REGISTRATION_ERROR : return "REGISTRATION_ERROR";
				case UNKNOWN : return "UNKNOWN";
				default : return "invalid cause: " + cause;
			}
		}
	}
      static final long serialVersionUID = -8050438794581377269L;

	private final int cause;

	  protected ProviderOutOfServiceEvent(){ throw new IllegalStateException("invalid constructor");  };

	public ProviderOutOfServiceEvent(Provider provider, int cause, Object xportSource){
		super(Provider.State.OUT_OF_SERVICE, provider, xportSource);
		// cause is not checked against Cause, so an unlisted value is stored and printed through
		// the default branch.
		this.cause = cause;
	}
	/**
	*
	* @see Cause#HEARTBEAT_FAILURE
	* @see Cause#AUTHENTICATION_ERROR
	* @see Cause#IMPLEMENTATION_ERROR
	* @see Cause#REGISTRATION_ERROR
	* @see Cause#UNKNOWN
	*/
	public int getCause(){
		return cause;
	}
	/**
	* Determine if two events are the same
	*/
	public boolean equals(Object obj){
		if (obj instanceof ProviderOutOfServiceEvent){
			ProviderOutOfServiceEvent pe = (ProviderOutOfServiceEvent)obj;
			// id is not compared, because every instance of this class carries 3002. Cause and
			// provider decide equality.
			return (cause == pe.getCause() &&
				getProvider().equals(pe.getProvider())
			);
		}else {
			return false;
		}
	}
	/**
	* For hash consistency
	*/
	public int hashCode(){
		// For example, 3002*19 = 57038, and with HEARTBEAT_FAILURE (101) this gives 57139 plus the
		// provider hash.
		return(( getId() *19) + cause + getProvider().hashCode());
	}
	/**
	* Dispatch a ProviderEvent object to a ProviderListener
	* @param l the provider listener to dispatch to
	*/
	public void dispatch(ProviderListener l) {
	     l.onProviderOutOfService(this);
	}
	/**
	* Print the cause on top of all previous level information
	*/
	public String toString(){
		// This appends the cause name, for example ", cause=HEARTBEAT_FAILURE", to ProviderEvent's
		// text.
		return((super.toString()) +
			", cause=" + Cause.toString(getCause())
		);
	}
}
