/*
 * Holds the ProviderListener registrations as a locked ArrayList plus an array copy that is
 * rebuilt on every add or remove and returned by getProviderListeners. Duplicates by equals are
 * refused with false, and an empty set is represented by null. AbstractProvider also synchronizes
 * on this object from outside. That is a different monitor from the list lock used here, so it
 * orders the provider's own state updates against registrations.
 */
package com.cisco.jasmin.impl;

import com.cisco.jasmin.ProviderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * ProviderListenerArray.
 */
public class ProviderListenersArray
{
	private ProviderListener[] providerListeners = null;
	private final List providerListenersAsList = new ArrayList(5);

	/**
	 * Returns false without change if an equal listener is already present.
	 */
	public boolean addProviderListener(final ProviderListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (providerListenersAsList)
		{
			if (providerListeners != null)
			{
				for (int i = 0; i < providerListeners.length; ++i)
				{
					if (providerListeners[i].equals(listener))
					{
						return false;
					}
				}

				providerListenersAsList.add(listener);
				providerListeners =	(ProviderListener[])providerListenersAsList.toArray(
					new ProviderListener[providerListenersAsList.size()]);
			}
			else
			{
				providerListeners = new ProviderListener[] {listener};
				providerListenersAsList.add(listener);
			}

			return true;
		}
	}

	public boolean removeProviderListener(final ProviderListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (providerListenersAsList)
		{
			final boolean success = providerListenersAsList.remove(listener);
			if (!success)
			{
				return false;
			}

			if (providerListenersAsList.size() == 0)
			{
				providerListeners = null;
			}
			else
			{
				providerListeners =	(ProviderListener[])providerListenersAsList.toArray(
					new ProviderListener[providerListenersAsList.size()]);
			}

			return true;
		}
	}

	/**
	 * Returns the current array reference without locking. AbstractProvider calls it while holding
	 * its lock on this object, not on the list.
	 */
	public ProviderListener[] getProviderListeners()
	{
		return providerListeners;
	}

	public void clear()
	{
		synchronized (providerListenersAsList)
		{
			providerListenersAsList.clear();
			providerListeners = null;
		}
	}
}
