/*
 * Holds the LineListener set as an ArrayList guarded by its own monitor, plus an array copy
 * rebuilt on each change that getLineListeners returns without locking. Adding a listener equal to
 * one present returns false, as does removing one that is absent. When the last listener is
 * removed the array becomes null, and AbstractLine tests for that to decide when to drop its
 * presence subscription.
 */
package com.cisco.jasmin.impl;

import com.cisco.jasmin.LineListener;

import java.util.ArrayList;
import java.util.List;

/**
 * LineListenersArray.
 */
public class LineListenersArray
{
	private LineListener[] lineListeners = null;
	private final List lineListenersAsList = new ArrayList(5);

	public boolean addLineListener(final LineListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (lineListenersAsList)
		{
			if (lineListeners != null)
			{
				for (int i = 0; i < lineListeners.length; ++i)
				{
					if (lineListeners[i].equals(listener))
					{
						return false;
					}
				}

				lineListenersAsList.add(listener);
				lineListeners =	(LineListener[])lineListenersAsList.toArray(
					new LineListener[lineListenersAsList.size()]);
			}
			else
			{
				// The first listener builds the array directly, without toArray.
				lineListeners = new LineListener[] {listener};
				lineListenersAsList.add(listener);
			}

			return true;
		}
	}

	public boolean removeLineListener(final LineListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		synchronized (lineListenersAsList)
		{
			final boolean success = lineListenersAsList.remove(listener);
			if (!success)
			{
				return false;
			}

			if (lineListenersAsList.size() == 0)
			{
				lineListeners = null;
			}
			else
			{
				lineListeners =	(LineListener[])lineListenersAsList.toArray(
					new LineListener[lineListenersAsList.size()]);
			}

			return true;
		}
	}

	public LineListener[] getLineListeners()
	{
		return lineListeners;
	}
}
