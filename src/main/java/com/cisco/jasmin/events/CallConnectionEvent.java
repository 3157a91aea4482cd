package com.cisco.jasmin.events;

import com.cisco.jasmin.Connection;

/**
 * The <code>CallConnectionEvent</code> class indicates that
 * an event is generated for a particular <code>Connection</code>.
 * <P>
 * @see com.cisco.jasmin.Call
 * @see com.cisco.jasmin.Connection
 * @see com.cisco.jasmin.events.CallEvent
 * @see com.cisco.jasmin.CallManager
 */
public abstract class CallConnectionEvent extends CallEvent {

	static final long serialVersionUID = 9064556220502469935L;

	protected CallConnectionEvent() {
        throw new IllegalStateException("invalid constructor");
    }

    /**
     * Creates a new <code>CallConnectionEvent</code> instance.
     *
     * @param id The event ID.
     * @param connection The <code>Connection</code> to which the event
     *               corresponds.
     * @param source The source of the event.
     */
    public CallConnectionEvent(int id, Connection connection, java.lang.Object source) {
        // The call is taken from the connection, so a null connection throws NullPointerException
        // here, and a connection whose getCall returns null is rejected by CallEvent.
        super(id, connection.getCall(), source);
        this.connection = connection;
    }

    /**
     * Return the <code>Connection</code> object to which this event
     * corresponds.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Equality uses only the event ID and the connection; call, source and subclass fields such as
     * a cause are ignored.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CallConnectionEvent) {
            CallConnectionEvent cce = (CallConnectionEvent)obj;
            return (this.id == cce.id && this.connection.equals(cce.connection));
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Uses the same two fields as equals. Example: ID 1004 with a connection hash of 7 gives
        // 19083; overflow wraps.
        return this.id * 19 + this.connection.hashCode();
    }

    public String toString() {
        return super.toString() + "EVConn=" + getConnection().toString() + LINE_SEPARATOR;
    }

    /**
     * The <code>Connection</code> object to which this event
     * corresponds.
     * <P>
     * This object corresponds to the one returned by <code>getConnection</code>.
     */
    protected final Connection connection;
}
