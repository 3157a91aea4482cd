/*
 * Stores the MediaTerminalListener objects as a list locked for every change, plus an array
 * snapshot rebuilt after each add or remove, so getListeners can return it without locking.
 * Duplicates by equals are refused with false, and removing an absent listener returns false. An
 * empty set, after the last removal or clear, is a null array, so callers must test for null
 * before iterating.
 */
package com.cisco.jasmin.impl;

import com.cisco.jasmin.MediaTerminalListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents an array of MediaTerminalListener objects.
 */
public class MediaTerminalListenersArray
{
	private MediaTerminalListener[] listeners = null;
	/**
	 * A capacity of 2 only sizes the list and does not limit how many listeners can be added.
	 */
	private final List listenersAsList = new ArrayList(2);

	public boolean addListener(final MediaTerminalListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (listenersAsList)
		{
			if (listeners != null)
			{
				for (int i = 0; i < listeners.length; ++i)
				{
					if (listeners[i].equals(listener))
					{
						return false;
					}
				}

				listenersAsList.add(listener);
				listeners =	(MediaTerminalListener[])listenersAsList.toArray(
					new MediaTerminalListener[listenersAsList.size()]);
			}
			else
			{
				listeners = new MediaTerminalListener[] {listener};
				listenersAsList.add(listener);
			}

			return true;
		}
	}

	public boolean removeListener(final MediaTerminalListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (listenersAsList)
		{
			final boolean success = listenersAsList.remove(listener);
			if (!success)
			{
				return false;
			}

			// The array goes to null, never to zero length, when the last listener is removed.
			if (listenersAsList.size() == 0)
			{
				listeners = null;
			}
			else
			{
				listeners =	(MediaTerminalListener[])listenersAsList.toArray(
					new MediaTerminalListener[listenersAsList.size()]);
			}

			return true;
		}
	}

	public MediaTerminalListener[] getListeners()
	{
		return listeners;
	}

	/**
	 * Clears the list and the array together under the lock, so no one sees them out of step.
	 */
	public void clear()
	{
		synchronized (listenersAsList)
		{
			listenersAsList.clear();
			listeners = null;
		}
	}
}
