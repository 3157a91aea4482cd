package com.cisco.jasmin.impl.ds;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>ConnectionsArray</code>.
 * 
 */
public class ConnectionsArray {
	/** Call Connections list stored for thread sync purposes */
	private final List connectionsAsList = new ArrayList(3);

	/** Call Connections */
	private volatile ConnectionImpl[] connections = null;


	/**
	 * Adds new connection to the call
	 * 
	 * @param connection
	 */
	boolean addConnection(ConnectionImpl connection) {
		// The list is both the lock and the source of truth; the array is rebuilt on every change
		// and never changed afterwards, so a returned array stays a stable snapshot.
		if(connection == null)
			throw new NullPointerException("illegal null connection");

		synchronized(connectionsAsList) {

			if(connections != null) {
				// check is this call already have this connection
				for(int i = 0; i < connections.length; i++) {
					// equals is identity here, since ConnectionImpl does not override it; adding
					// the same object twice returns false.
					if(connections[i].equals(connection))
						return false;
				}
				// add new Connection to the call
				connectionsAsList.add(connection);
				connections = (ConnectionImpl[])connectionsAsList.toArray(new ConnectionImpl[connectionsAsList.size()]);
			}
			else {
				connectionsAsList.add(connection);
				connections = new ConnectionImpl[] {connection};
			}
			return true;
		}
	}

	/**
	 * Removes connection from the call
	 * 
	 * @param connection
	 */
	boolean removeConnection(ConnectionImpl connection) {
		if(connection == null)
			throw new NullPointerException("illegal null connection");

		synchronized(connectionsAsList) {
			boolean success = connectionsAsList.remove(connection);
			if(!success)
				return false;

			// rebuild Connections array
			if(connectionsAsList.size() == 0) {
				// An empty array is never kept; "no connections" is always null.
				connections = null;
			}
			else {
				connections = (ConnectionImpl[])connectionsAsList.toArray(new ConnectionImpl[connectionsAsList.size()]);
			}
			return true;
		}
	}

	/**
	 * getConnections
	 * 
	 * @return ConnectionImpl[]
	 */
	ConnectionImpl[] getConnections() {
		// Returns null when there are no connections, so callers must check before iterating.
		return connections;
	}

	/**
	 * clear
	 */
	void clear() {
		synchronized(connectionsAsList) {
			connectionsAsList.clear();
			connections = null;
		}
	}

	/**
	 * Gets <code>Connection</code> by the dialedNumber.
	 * 
	 * @param dn
	 *          Dialed Number by which the searching of a Connection proceeds.
	 *          <code>String</code>.
	 * @return A <code>Connection</code> for the <code>dn</code>.
	 */
	ConnectionImpl getConnectionByDN(String dn) {
		if(dn == null)
			throw new NullPointerException("illegal null dn");
		synchronized(connectionsAsList) {

			if(connections == null)
				return null;

			for(int i = 0; i < connections.length; i++) {
				// The first connection whose line DN matches wins; DN comparison is
				// case-sensitive.
				if(connections[i].getLine().getDN().equals(dn))
					return connections[i];
			}

			return null;
		}
	}

}
