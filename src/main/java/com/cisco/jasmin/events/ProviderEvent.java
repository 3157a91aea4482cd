package com.cisco.jasmin.events;

import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;

public abstract class ProviderEvent extends TimedEvent{
	    static final long serialVersionUID = 471341339977256093L;

	private final Provider provider;
	private final int id;

	protected ProviderEvent(){ throw new IllegalStateException(
		"invalid constructor");  };

	protected ProviderEvent(int id, Provider provider, Object xportSource){
		super(xportSource);

		// Only 3001 to 3003 are accepted, the ids used by the in-service, out-of-service and
		// shutdown subclasses. Any other value throws before the provider check.
		if ((id<Provider.State.IN_SERVICE) || (id> Provider.State.SHUTDOWN)){
			throw new IllegalArgumentException("illegal event id=" + id);
		}
		this.id = id;
		
		if (provider==null) throw new NullPointerException("illegal null provider");
		this.provider = provider;
	}
	/**
	*  The Provider which has sent this event
	*/
	public Provider getProvider(){
		return provider;
	}
	/**
	* get the id of this event.
	*/
	public int getId(){
		return id;
	}
	/**
	* For hashCode consistency.
	*/
	public boolean equals(Object obj){
		if (obj instanceof ProviderEvent){
			ProviderEvent pe = (ProviderEvent)obj;
			return (id == pe.getId() && provider.equals(pe.getProvider()));
		}else {
			return false;
		}
	}
	/**
	* For hash consistency
	*/
	public int hashCode(){
		// For example, id 3001 with a provider hash p gives 57019 + p.
		return(id*19 + provider.hashCode());
	}
	/**
	* Print to a string, some information about this event
	*/
	public String toString(){
		// provider.getName() is called here, which the constructor's null check allows.
		return ( provider.getName() + "-Provider-" +
			Provider.State.toString(getId()) + "-Event" );
	}
	/**
	* Dispatch a provider event object to a provider listener
	* @param l The ProviderListener
	*/
	public abstract void dispatch(ProviderListener l);
}
