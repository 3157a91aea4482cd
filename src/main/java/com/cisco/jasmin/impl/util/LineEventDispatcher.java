package com.cisco.jasmin.impl.util;

import com.cisco.jasmin.LineListener;
import com.cisco.jasmin.events.LineConfigurationChangedEvent;
import com.cisco.jasmin.events.LineEvent;
import com.cisco.jasmin.events.LineIdleEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineInUseEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an object that is able to register and dispatch
 * LineEvents to LineListeners.
 */
public final class LineEventDispatcher
	extends Thread
	implements LineListener {

  /**
   * Guarded by synchronizing on the list itself.
   */
  protected final List listeners = new ArrayList(5);
  protected final Queue queue = new Queue();
  protected volatile boolean work = true;
  protected Thread runThread = null;

  public LineEventDispatcher() {
    // The thread starts here. runThread is set only once run begins, so an early close just clears
    // work.
    start();
  }

  /**
   Registers the specified listener
   @exception NullPointerException the listener is null.
   */
  public final void addListener(LineListener listener) {
    if(listener == null) {
      throw new NullPointerException("illegal null listener");
    }
	synchronized(listeners) {
	  listeners.add(listener);
	}
  }

  /**
   Removes the specified listener
   @exception NullPointerException the listener is null.
   */
  public final void removeListener(LineListener listener) {
    if(listener == null) {
      throw new NullPointerException("illegal null listener");
    }
	synchronized(listeners) {
	  listeners.remove(listener);
	}
  }

  public void onLineInService(LineInServiceEvent event) {
    // Events are only queued here; listeners are called later on the dispatcher thread.
    queue.put(event);
  }

  public void onLineOutOfService(LineOutOfServiceEvent event) {
    queue.put(event);
  }

  public void onLineIdle(LineIdleEvent event) {
    queue.put(event);
  }

  public void onLineInUse(LineInUseEvent event) {
    queue.put(event);
  }

  public void onLineConfigurationChanged(LineConfigurationChangedEvent event) {
    queue.put(event);
  }

  // Runnable interface

  /**
   Iterates all listeners and notifies them about the events.
   */
  public void run() {
    runThread = currentThread();
    while(work) {

      LineEvent e;
      try {
        // close interrupts this wait to end the loop.
        e = (LineEvent)queue.get();
      } catch(InterruptedException ie) {
        break;
      }

      try {
        // An exception from one listener stops delivery of this event to the remaining listeners,
        // but it does not stop the thread.
        notifyAll(e);
      } catch(Exception ae) {
        /* well, what can we do if someone's application goes wrong?! */;
      }

    }
  }

  /**
   Notifies all listeners.
   */
  final void notifyAll(LineEvent e) {
    // This overloads Object.notifyAll() rather than overriding it.
    final LineListener[] tmp;
    // Copying under the lock lets listeners be added or removed during dispatch; such changes
    // apply from the next event.
    synchronized(listeners) {
      if(listeners.size() == 0) { return; }
      tmp = (LineListener[])
            listeners.toArray(new LineListener[listeners.size()]);
    }
    for(int i = 0; i < tmp.length; i++) {
      e.dispatch(tmp[i]);
    }
  }

  /**
   Interrupts the thread that listens to and dispatches events.
   Note that it doesn't make sense to do something after this call, because no
   one is going to service your event queue.
   */
  public void close() {
    work = false;
    Thread tmp = runThread;
    if(tmp != null) {
      tmp.interrupt();
      try {
        // Waits at most one second for the thread to end.
        tmp.join(1000);
      } catch(InterruptedException ie) {

      }
    }
  }

}
