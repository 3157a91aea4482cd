/*
 * Base class for signaling controllers: it holds the owning provider, a destination number and one
 * current connection, and reads media parameters and call identity through that connection's media
 * terminal and call. Each instance takes a sequential id from a shared static counter.
 * setConnection must run before any media getter, getGlobalCallId or getConnection(String),
 * because all of them go through getConnectionImpl, which logs and throws NullPointerException
 * while no connection is set.
 */
package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.impl.ds.config.Configuration;
import com.cisco.jasmin.impl.ds.log.Log;

/**
 * com.cisco.jasmin.impl.ds.AbstractSignalingController class is superclass 
 * for signaling controller in SIP Provider. 
 */
public abstract class AbstractSignalingController implements SignalingController {

  // a simple counter for generating unique ids for all signaling controllers
  private static int m_uniqueId = 0;
  /**
   * Synchronized so that controllers built on different threads never share an id; post-increment
   * gives the first controller 0, the next 1, and so on.
   */
  private static synchronized int getNextId() {
    return m_uniqueId++;
  }
  protected final int id = getNextId();

  protected final ProviderImpl provider;
  protected final Configuration configuration; // a shortcut to configuration
  protected final String dn;
  protected String address;
 
  /**
   * Volatile so that a connection set on one thread is seen by getters on other threads without
   * locking.
   */
  private volatile ConnectionImpl connection;
  
  /**
   * Always throws, so subclasses must call the two-argument constructor.
   */
  protected AbstractSignalingController() {
    // default constructor should never be used
    throw new IllegalStateException( "invalid constructor");
  }

  protected AbstractSignalingController( ProviderImpl provider, String dn) {
    if ( provider == null) {
      throw new NullPointerException( "illegal null provider");
    }
    this.provider = provider;

    if ( dn == null) {
      throw new NullPointerException( "illegal null dn");
    }
    this.dn = dn;

    // The configuration reference is read once here; if the provider later returns a different
    // object, this field does not follow it.
    configuration = provider.getConfiguration();
  }

  public final ProviderImpl getProvider() {
    return provider;
  }

  public final Configuration getConfiguration() {
    return configuration;
  }
  
  public String getAddress()
  {
    return address;
  }

  public final String getDN() {
    return dn;
  }
  
  public final String getMediaHost()
  {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getMediaTerminal().getHost();
  }

  public final int getMediaPort()
  {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getMediaTerminal().getPort();
  }

  public int[] getCodecs()
  {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getMediaTerminal().getCodecs();
  }

  public final int getDTMFPayloadType()
  {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getMediaTerminal().getDTMFPayloadType();
  }

  public int getPacketTime() {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getMediaTerminal().getPacketTime();
  }


  /** 
   * Returns a string that represents the global call identifier.
   */
  public String getGlobalCallId() {
    ConnectionImpl connection = getConnectionImpl();
    return connection.getCallImpl().getGlobalCallId();
  }

  public ConnectionImpl getConnectionImpl() {
    if ( connection == null) {
      // A fresh exception is logged so that the log records the caller's stack before the throw.
      Log.log( "LTP_CONNECTION_NOT_SET", new Object[] {this, new Exception("Stack Trace")});
      throw new NullPointerException("illegal null connection");
    }
    return connection;
  }

  void setConnection( ConnectionImpl connection) {
    if ( connection == null) {
      throw new NullPointerException( "illegal null connection");
    }
    // Replacing an existing connection is allowed and is only logged, at DEBUG3.
    if ( this.connection != null) {
      if ( Log.isEnabled( Log.DEBUG3)) {
        Log.debug3( toString() + " replace " + this.connection + " to " + connection);
      }
    }
    this.connection = connection;
  }
  
  /**
   * Find a connection with provided dn.
   * 
   * @param dn
   *          Destination Number of the connection
   * @return the {@link ConnectionImpl} with provided dn
   * @throws NullPointerException
   *           if the dn is null
   */
  public ConnectionImpl getConnection( String dn)
  {
    if ( dn == null)
      throw new NullPointerException( "illegal null dn");

    ConnectionImpl connection = getConnectionImpl();
    CallImpl call = connection.getCallImpl();
    // The search covers only the call of the current connection; null comes back when no
    // connection there has this dn.
    ConnectionImpl conn = call.getConnectionByDN( dn);

    if ( conn == null && Log.isEnabled( Log.DEBUG3))
    {
      Log.debug3( "Connection for dn=" + dn + " NOT FOUND on " + call);
    }
    return conn;
  }
}
