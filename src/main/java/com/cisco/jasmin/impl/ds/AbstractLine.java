/*
 * Serves as the base for a line identified by a DN. It holds the line's line and call listeners,
 * its current state as a LineEvent, and, in CME mode, the presence and dialog subscriptions that
 * feed it status. In CME mode the first line or call listener registers the line through
 * addToProvider and opens subscriptions; removing the last listener of a kind drops that kind's
 * subscription, and once both kinds are gone removeFromProvider is called. Status arrives through
 * onNotified as a chain of LineStatusInfo, which createLineEvent maps to events and setState
 * passes to listeners. The active flag gates subscription callbacks: unsubscribeAll clears it and
 * providerInService sets it again.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.Call;
import com.cisco.jasmin.CallListener;
import com.cisco.jasmin.Line;
import com.cisco.jasmin.LineListener;
import com.cisco.jasmin.Provider;
import com.cisco.jasmin.events.LineEvent;
import com.cisco.jasmin.events.LineIdleEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineInUseEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;
import com.cisco.jasmin.impl.CallListenersArray;
import com.cisco.jasmin.impl.LineListenersArray;
import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.xml.LineStatusInfo;

import java.util.concurrent.TimeUnit;

/**
 * A class that represents an abstract Line.
 */
public abstract class AbstractLine implements Line, SubscriptionListener
{
	/**
	 * A null array from either set means it is empty, and in CME mode that decides subscriptions
	 * and provider registration.
	 */
	protected final LineListenersArray lineListenersArray = new LineListenersArray();
	protected final CallListenersArray callListenersArray = new CallListenersArray();
	protected final ProviderImpl provider;
	protected final String dn;
	protected final Configuration configuration;
	protected String address = null;
	/**
	 * Starts out of service with cause UNKNOWN until a notification or provider change replaces
	 * it. CONFIGURATION_CHANGED events never replace it.
	 */
	protected LineEvent stateEvent =
		new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.UNKNOWN, "Initializing");
	/**
	 * Set only by subscribeAll while line listeners exist, and reset to null on unsubscribe so
	 * subscribeAll can create it again.
	 */
	private PresenceSubscription presenceSubscription = null;
	private DialogSubscription dialogSubscription = null;
	/**
	 * While false, onNotified and onSubscriptionFailure ignore callbacks.
	 */
	protected boolean active = true;

	static final String OPEN = "Open";
	static final String IDLE = "idle";
	static final String ACTIVE = "active";
	static final String CLOSED = "Closed";

	/**
	 * Always throws, so subclasses must supply a provider and DN.
	 */
	protected AbstractLine()
	{
		throw new IllegalStateException("invalid constructor");
	}

	protected AbstractLine(final ProviderImpl provider, final String dn)
	{
		if (provider == null)
		{
			throw new NullPointerException("illegal null provider");
		}
		this.provider = provider;

		if (dn == null)
		{
			throw new NullPointerException("illegal null dn");
		}		
		this.dn = dn;

		// Read once from the provider, and every mode check in this class uses this copy.
		configuration = provider.getConfiguration();
	}

	public final Provider getProvider()
	{
		return provider;
	}

	final ProviderImpl getProviderImpl()
	{
		return provider;
	}

	final Configuration getConfiguration()
	{
		return configuration;
	}

	public abstract boolean isLocal();

	public final String getDN()
	{
		return dn;
	}

	public final String getProtocolSpecificAddress()
	{
		return address;
	}

	public synchronized boolean addLineListener(final LineListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		// The state and the old array are captured before adding. The new listener gets the state
		// current at registration, and a null old array marks it as the first line listener.
		final LineEvent event = stateEvent;
		final LineListener[] listeners = lineListenersArray.getLineListeners();
	
		final boolean success = lineListenersArray.addLineListener(listener);
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " addLineListener " + listener +
				", success=" + success + ", listeners=" + listeners);
		}
		if (!success)
		{
			return false;
		}

		if (event != null)
		{
			dispatchEvent(listener, event);
		}

		// Only the change from no line listeners to one triggers registration. subscribeAll skips
		// any subscription that already exists, for example a dialog subscription opened for an
		// earlier call listener.
		if (listeners == null && configuration.getMode() == Configuration.Mode.CME)
		{
			addToProvider();			
			subscribeAll();	
		}

		return true;
	}

	public synchronized boolean removeLineListener(final LineListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		final boolean success = lineListenersArray.removeLineListener(listener);
		if (!success)
		{
			return false;
		}

		final LineListener[] lineListeners = lineListenersArray.getLineListeners();
		final CallListener[] callListeners = callListenersArray.getCallListeners();
		// Only the presence subscription is dropped here; the dialog subscription stays while call
		// listeners remain, and the provider keeps the line unless both sets are empty.
		if (lineListeners == null && configuration.getMode() == Configuration.Mode.CME)
		{
			if (callListeners == null)
			{
				removeFromProvider();
			}
			if (presenceSubscription != null)
			{
				presenceSubscription.unsubscribe();
				presenceSubscription = null;
			}
			// The state is reset so that the next line listener is first sent this out-of-service
			// event, not a status that is no longer tracked.
			stateEvent =
				new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.UNKNOWN, "Unsubscribed");
		}

		return true;
	}

	public synchronized boolean addCallListener(final CallListener listener)
	{  
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		final CallListener[] listeners = callListenersArray.getCallListeners();
		final boolean success = callListenersArray.addCallListener(listener);
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " addCallListener " + listener +
				", success=" + success + ", listeners=" + listeners);
		}
		if (!success)
		{
			return false;
		}

		if (listeners == null && configuration.getMode() == Configuration.Mode.CME)
		{
			addToProvider();
			subscribeAll();
		}

		// Replays the last event of each active connection on this DN to the new listener only, so
		// it learns of calls already in progress.
		checkExistingCalls(listener);

		return true;
	}

	public synchronized boolean removeCallListener(final CallListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}

		final boolean success = callListenersArray.removeCallListener(listener);
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " removeCallListener " + listener + ", success=" + success);
		}
		if (!success)
		{
			return false;
		}

		final LineListener[] lineListeners = lineListenersArray.getLineListeners();
		final CallListener[] callListeners = callListenersArray.getCallListeners();
		// Mirrors removeLineListener: the dialog subscription goes, and provider registration ends
		// only when no line listeners remain either.
		if (callListeners == null && configuration.getMode() == Configuration.Mode.CME)
		{
			if (lineListeners == null)
			{
				removeFromProvider();
			}
			if (dialogSubscription != null)
			{
				dialogSubscription.unsubscribe();
				dialogSubscription = null;
			}
		}

		return true;
	}


	protected synchronized void setState(final LineEvent event)
	{
		if (event == null)
		{
			throw new NullPointerException("illegal null event");
		}

		LineInServiceEvent inServiceEvent = null;

		// An event equal to the stored one reaches no listener, so repeated identical
		// notifications are silent.
		if (event.equals(stateEvent))
		{
			return;
		}

		// coming back from out of service: announce in-service before the new state
		if (stateEvent.getId() == LineEvent.EventId.OUT_OF_SERVICE &&
			(event.getId() == LineEvent.EventId.IDLE ||
				event.getId() == LineEvent.EventId.IN_USE))
		{
			inServiceEvent = new LineInServiceEvent(this, event);
		}

		// A configuration change is sent to listeners but never stored, so stateEvent and the idle
		// check keep the previous state.
		if (event.getId() != LineEvent.EventId.CONFIGURATION_CHANGED)
		{
			stateEvent = event;
		}

		final LineListener[] listeners = lineListenersArray.getLineListeners();
		if (listeners == null)
		{
			return;
		}

		// Each listener gets the in-service event before the new state. For example, going from
		// OUT_OF_SERVICE to IDLE sends every listener an in-service event and then the idle event.
		for (int i = 0; i < listeners.length; ++i)
		{
			if (inServiceEvent != null)
			{
				dispatchEvent(listeners[i], inServiceEvent);
			}
			dispatchEvent(listeners[i], event);
		}
	}
               
	private void dispatchEvent(final LineListener listener, final LineEvent event)
	{
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " dispatch event " + event + " to " + listener);
		}

		// A listener that throws is logged and skipped, so the rest of setState's loop still runs.
		try
		{
			event.dispatch(listener);
		}
		catch (Exception e)
		{
			Log.log(
				"LINE_DISPATCH_EVENT_ERROR",
				new Object[] {this, event, listener, e});
		}
	}

	protected void setProtocolSpecificAddress(final String address)
	{
		if (Log.isEnabled(Log.DEBUG2))
		{
			Log.debug2(toString() + " setProtocolSpecificAddress " + address);
		}
		this.address = address;
	}

	public CallListener[] getCallListeners()
	{
		return callListenersArray.getCallListeners();
	}

	/**
	 * Acts in every mode, unlike providerOutOfService. unsubscribeAll and setState each take the
	 * line's lock in turn.
	 */
	void destroy(final int cause)
	{
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " destroyed, cause=" + LineOutOfServiceEvent.Cause.toString(cause));
		}

		// Subscriptions are dropped, clearing active, before the final state is published, so
		// late callbacks from them are ignored.
		removeFromProvider();
		unsubscribeAll();
		setState(new LineOutOfServiceEvent(this, cause, "destroy"));
	}

	public void onSubscriptionSuccess(final Object source)
	{
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(toString() + " onSubscriptionSuccess");
		}
	}

	/**
	 * Any failure reported while active marks the line out of service with the given cause, and
	 * after unsubscribeAll such reports are dropped.
	 */
	public void onSubscriptionFailure(final Object source, final int cause)
	{
		if (!active)
		{
			return;
		}
		Log.log("LINE_SUBSCRIPTION_ERROR", new Object[] {this, source});
		setState(new LineOutOfServiceEvent(this, cause, source));
	}

	public void onNotified(final LineStatusInfo lsi)
	{
		if (lsi == null)
		{
			Log.log("INVALID_LINE_STATUS_INFO", new Object[] {lsi});
			return;
		}
		if (!active)
		{
			return;
		}
    
		// Null means basic was missing or unrecognised; the entry is logged and the state is left
		// unchanged.
		final LineEvent event = createLineEvent(lsi);
		if (event != null)
		{
			setState(event);
		}
		else
		{
			Log.log("INVALID_LINE_STATUS_INFO", new Object[] {lsi});
		}

		// Each chained entry is handled by recursion, in order, with the same null and active
		// checks.
		if (lsi.getNext() != null)
		{
			onNotified(lsi.getNext());
		}
		else
		{
			// Runs once per chain, for the last entry, after every entry has been applied.
			checkDisconnectConnectionFromIdleLine();
		}
	}

	/**
	 * Maps the basic and activeIdle strings to an event. Open with activeIdle missing or unknown
	 * gives in service, Open idle gives idle, and Open or Closed active gives in use. Any other
	 * Closed gives out of service with DEVICE_FAILURE, and a missing or unknown basic gives null.
	 */
	private LineEvent createLineEvent(final LineStatusInfo lsi)
	{
		if (lsi.getBasic() == null)
		{
			return null;
		}

		if (OPEN.equals(lsi.getBasic()))
		{
			if (lsi.getActiveIdle() == null)
			{
				return new LineInServiceEvent(this, lsi); 
			}
			else if (IDLE.equals(lsi.getActiveIdle()))
			{
				return new LineIdleEvent(this, lsi);
			}
			else if (ACTIVE.equals(lsi.getActiveIdle()))
			{
				return new LineInUseEvent(this, lsi);
			}
			else
			{
				return new LineInServiceEvent(this, lsi);
			}
		}
		else if (CLOSED.equals(lsi.getBasic()))
		{
			if (lsi.getActiveIdle() == null)
			{
				return new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.DEVICE_FAILURE, lsi);
			}
			else if (ACTIVE.equals(lsi.getActiveIdle()))
			{
				return new LineInUseEvent(this, lsi);
			}
			else
			{
				return new LineOutOfServiceEvent(this, LineOutOfServiceEvent.Cause.DEVICE_FAILURE, lsi);
			}
		}
		return null;
	}

	/**
	 * Sets active back before resubscribing, so callbacks from the new subscriptions are handled.
	 */
	synchronized void providerInService()
	{
		if (configuration.getMode() != Configuration.Mode.CME)
		{
			return;
		}
		active = true;
		subscribeAll();
	}

	/**
	 * Subscriptions are dropped before the out-of-service state is set, so unsubscribeAll has
	 * already cleared active and late callbacks are ignored.
	 */
	void providerOutOfService(final int cause, final Object source)
	{
		if (configuration.getMode() != Configuration.Mode.CME)
		{
			return;
		}
		unsubscribeAll();
		setState(new LineOutOfServiceEvent(this, cause, source));
	}

	synchronized void subscribeAll()
	{
		if (configuration.getMode() != Configuration.Mode.CME)
		{
			return;
		}

		// Each subscription exists only while its matching listener set is non-empty, and the null
		// check stops a second subscription of the same kind.
		if (lineListenersArray.getLineListeners() != null && presenceSubscription == null)
		{
			presenceSubscription = new PresenceSubscription(this);
			presenceSubscription.subscribe();
		}
		if (callListenersArray.getCallListeners() != null && dialogSubscription == null)
		{
			dialogSubscription = new DialogSubscription(this);
			dialogSubscription.subscribe();
		}
	}

	private synchronized void unsubscribeAll()
	{
		active = false;
		if (presenceSubscription != null)
		{
			presenceSubscription.unsubscribe();
			presenceSubscription = null;
		}
		if (dialogSubscription != null)
		{
			dialogSubscription.unsubscribe();
			dialogSubscription = null;
		}
	}

	private void checkExistingCalls(final CallListener listener)
	{
		final Call[] calls = provider.getActiveCalls();
		if (calls == null)
		{
			return;
		}

		for (int i = 0; i < calls.length; ++i)
		{
			// Assumes every active call from the provider is a CallImpl and fails with
			// ClassCastException otherwise.
			final CallImpl call = (CallImpl)calls[i];
			final ConnectionImpl[] conns = call.getConnectionsImpl();
			if (conns == null)
			{
				continue;
			}

			for (int j = 0; j < conns.length; ++j)
			{
				// Connections are matched by DN string equality, not by line identity.
				if (conns[j].getLine().getDN().equals(getDN()))
				{
					if (Log.isEnabled(Log.DEBUG3))
					{
						Log.debug3(toString() + " checkExistingCalls - already has " +
							conns[j] + " in " + call +
							Log.LINE_SEPARATOR + "dispatch existing event");
					}
					conns[j].dispatchLastEvent(listener);
				}
			}
		}
	}

	private void checkDisconnectConnectionFromIdleLine()
	{
		// Only an idle line schedules the task, judged by the state stored after the whole chain
		// was applied.
		if (stateEvent.getId() != LineEvent.EventId.IDLE)
		{
			return;
		}

		final int timeout = 
			provider.getConfiguration().getDisconnectConnectionFromIdleLineTimeoutSec();
		// A timeout of zero or less turns the idle disconnect off.
		if (timeout <= 0)
		{
			return;
		}

		final ConnectionImpl[] conns = provider.getCallManager().getConnections(dn);
		if (conns == null)
		{
			return;
		}

		// One task covers all connections that the call manager holds for this DN, and it runs
		// once after the timeout in seconds.
		final DisconnectConnectionFromIdleLineTask task =
			new DisconnectConnectionFromIdleLineTask(this, conns, timeout);
		if (Log.isEnabled(Log.DEBUG3))
		{
			Log.debug3(task.toString() + "created, schedule after " + timeout + " sec.");
		}
		getProviderImpl().schedule(
			task, timeout, TimeUnit.SECONDS);
	}

	abstract void addToProvider();
	abstract void removeFromProvider();
}
