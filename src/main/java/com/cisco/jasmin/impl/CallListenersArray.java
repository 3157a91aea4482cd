/*
 * Keeps a set of CallListener objects as an ArrayList plus an array copy that is rebuilt on each
 * add or remove, so getCallListeners returns the current array without locking. A listener equal
 * to one already present is refused, and an empty set is a null array, never a zero-length one.
 * Every change locks on the list.
 */
package com.cisco.jasmin.impl;

import com.cisco.jasmin.CallListener;

import java.util.ArrayList;
import java.util.List;

/** 
 * CallListenersArray.
 */
public class CallListenersArray
{
	/**
	 * Replaced, never modified, so an array already handed to a caller keeps its contents while
	 * the set changes.
	 */
	private CallListener[] callListeners = null;
	private final List callListenersAsList = new ArrayList(5);
		
	public boolean addCallListener(final CallListener listener)
	{			
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (callListenersAsList)
		{
			if (callListeners != null)
			{
				// The array mirrors the list, so scanning it finds duplicates. For example, adding
				// a listener equal to a registered one returns false and changes neither.
				for (int i = 0; i < callListeners.length; ++i)
				{
					if (callListeners[i].equals(listener))
					{
						return false;
					}
				}

				callListenersAsList.add(listener);
				callListeners =	(CallListener[])callListenersAsList.toArray(
					new CallListener[callListenersAsList.size()]);
			}
			else
			{
				callListeners = new CallListener[] {listener};
				callListenersAsList.add(listener);				
			}
			
			return true;	
		}			
	}			
	
	public boolean removeCallListener(final CallListener listener)
	{			
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (callListenersAsList)
		{
			final boolean success = callListenersAsList.remove(listener);
			if (!success)
			{
				return false;
			}

			// Nulls the array instead of leaving a zero-length one, so callers can test for null
			// to see that no listeners remain.
			if (callListenersAsList.size() == 0)
			{
				callListeners = null;
			}
			else
			{
				callListeners =	(CallListener[])callListenersAsList.toArray(
					new CallListener[callListenersAsList.size()]);
			}
			
			return true;	
		}			
	}			
	
	public CallListener[] getCallListeners()
	{
		return callListeners;
	}
			
	public void clear()
	{			
		synchronized (callListenersAsList)
		{
			callListenersAsList.clear();
			callListeners = null;
		}			
	}
}
