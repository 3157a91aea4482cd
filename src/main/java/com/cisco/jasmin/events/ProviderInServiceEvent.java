package com.cisco.jasmin.events;

import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;

/**
* The provider is in-service event.
*/
public class ProviderInServiceEvent extends ProviderEvent{
	  static final long serialVersionUID = 6939284891775492630L;

	  protected ProviderInServiceEvent(){ throw new IllegalStateException("invalid constructor");  };

	public ProviderInServiceEvent(Provider provider, Object xportSource){
		// 3001 is the in-service id and the lowest one ProviderEvent accepts. A null provider
		// throws NullPointerException.
		super(Provider.State.IN_SERVICE, provider, xportSource);
	}
	/**
	* Dispatch a ProviderEvent object to a ProviderListener
	* @param l the provider listener to dispatch to
	*/
	public void dispatch(ProviderListener l) {
	     l.onProviderInService(this);
	}
}
