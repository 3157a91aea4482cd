package com.cisco.jasmin.events;

import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;

public class ProviderShutdownEvent extends ProviderEvent{
	static final long serialVersionUID = -2902172060866407724L;

	  protected ProviderShutdownEvent(){ throw new IllegalStateException("invalid constructor");  };

	public ProviderShutdownEvent(Provider provider, Object xportSource){
		// 3003 is the shutdown id, the highest one ProviderEvent accepts. A null provider throws
		// NullPointerException.
		super(Provider.State.SHUTDOWN, provider, xportSource);
	}
	/**
	* Dispatch a ProviderEvent object to a ProviderListener
	* @param l the provider listener to dispatch to
	*/
	public void dispatch(ProviderListener l) {
	     l.onProviderShutdown(this);
	}
}
