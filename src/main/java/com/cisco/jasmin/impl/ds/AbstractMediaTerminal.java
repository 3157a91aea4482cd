package com.cisco.jasmin.impl.ds;

import com.cisco.jasmin.MediaTerminal;
import com.cisco.jasmin.MediaTerminalListener;
import com.cisco.jasmin.events.MediaEvent;
import com.cisco.jasmin.events.MediaStartedEvent;
import com.cisco.jasmin.events.MediaStoppedEvent;
import com.cisco.jasmin.impl.MediaTerminalListenersArray;
import com.cisco.jasmin.impl.ds.log.Log;

import java.util.Arrays;

/**
 * com.cisco.jasmin.impl.ds.AbstractMediaTerminal class is superclass for
 * media terminal in SIP Provider. 
 */
public abstract class AbstractMediaTerminal implements MediaTerminal {

  /**
   * Type.toString never throws on an unknown value; for example toString(7) yields "invalid type:
   * 7".
   */
  public static class Type
  {
    public static final int DUMMY  = 1;
    public static final int REMOTE = 2;
    public static final int LOCAL  = 3;
    
    public static final String toString( int type)
    {
      switch ( type)
      {
        case DUMMY  : return "Dummy";
        case REMOTE : return "Remote";
        case LOCAL  : return "Local";
      }
      
      return "invalid type: " + type;
    }
  }

  // a simple counter for generating unique ids for all MediaTerminals
  private static int m_uniqueId = 0;
  /**
   * Synchronized so that terminals constructed concurrently still get distinct ids. The count
   * starts at 0 and is shared by every subclass.
   */
  private static synchronized int getNextId() {
    return m_uniqueId++;
  }
  /**
   * The field initializer runs before the constructor body, so an id is consumed even when the
   * constructor then throws.
   */
  protected final int id = getNextId();

  protected final ProviderImpl provider;
  
  protected final int type;
  protected String dn = null;
  protected String  host = null;
  /**
   * -1 marks "not set" here and in dtmfPayloadType and packetTime; isValid rejects any port below
   * 1.
   */
  protected int port = -1;
  protected int dtmfPayloadType = -1;
  protected int[] codecs = null;
  protected int packetTime = -1;
  protected String mediaTransport = null; 
  protected boolean isEarlyOffer = false;
  protected boolean isAES = false;
  protected boolean isSecureMediaTransport = false;
  protected String rxHashKey = null;
  /**
   * The key arrays are only ever stored and returned as copies, so callers cannot alter them after
   * the call. Subclasses can still reach the fields directly.
   */
  protected byte[] rxMasterKey = null;
  protected byte[] rxSaltKey = null;
  protected String txHashKey = null;
  protected byte[] txMasterKey = null;
  protected byte[] txSaltKey = null;
  
  protected int cryptoTag = 1;
  
  public int getCryptoTag()
  {
	return cryptoTag;
  }
  
  public void setCryptoTag(int cryptoTag)
  {
	this.cryptoTag = cryptoTag;  
  }
  
  public boolean isSecureMediaTransport()
  {
	  return isSecureMediaTransport;
  }
  
  public void setSecureMediaTransport( boolean isSecureMediaTransport)
  {
	  this.isSecureMediaTransport = isSecureMediaTransport;
  }
  
  public boolean isEarlyOffer()
  {
	  return isEarlyOffer;
  }
  
  public void setEarlyOffer(boolean isEarlyOffer)
  {
	  this.isEarlyOffer = isEarlyOffer;
  }

  /******** SRTP START *******************************/
  /**
   * Returns the rx hash key string.
   */
  @Override
  public String getRxHashKey()
  {
	return rxHashKey;
  }
  
  /**
   * Sets the rx hash key string.
   */
  @Override
  public void setRxHashKey( String rxHashKey)
  {
	this.rxHashKey = rxHashKey;
  }
  
  /**
   * Returns a copy of the rx master key, or <code>null</code> if not set.
   */
  @Override
  public byte[] getRxMasterKey()
  {
	byte[] rxMasterKeyRetVal = null;
	if(rxMasterKey != null)
	  rxMasterKeyRetVal = Arrays.copyOf(rxMasterKey, rxMasterKey.length);
	return rxMasterKeyRetVal;
  }
  
  /**
   * Stores a copy of the rx master key; <code>null</code> clears it.
   */
  @Override
  public void setRxMasterKey( byte[] rxMasterKey)
  {
	if(rxMasterKey != null)
	  this.rxMasterKey = Arrays.copyOf(rxMasterKey, rxMasterKey.length);
	else
	  this.rxMasterKey = null;
	return;	
  }
  
  /**
   * Returns a copy of the rx salt key, or <code>null</code> if not set.
   */
  @Override
  public byte[] getRxSaltKey()
  {
	byte[] rxSaltKeyRetVal = null;
	if(rxSaltKey != null)
	  rxSaltKeyRetVal = Arrays.copyOf(rxSaltKey, rxSaltKey.length);
	return rxSaltKeyRetVal;	
  }
  
  /**
   * Stores a copy of the rx salt key; <code>null</code> clears it.
   */
  @Override
  public void setRxSaltKey( byte[] rxSaltKey)
  {
	if(rxSaltKey != null)
	  this.rxSaltKey = Arrays.copyOf(rxSaltKey, rxSaltKey.length);
	else
	  this.rxSaltKey = null;
	return;
  }
  
  /**
   * Returns the tx hash key string.
   */
  @Override
  public String getTxHashKey()
  {
	return txHashKey;
  }
  
  /**
   * Sets the tx hash key string.
   */
  @Override
  public void setTxHashKey( String txHashKey)
  {
    this.txHashKey = txHashKey;
  }
  
  /**
   * Returns a copy of the tx master key, or <code>null</code> if not set.
   */
  @Override
  public byte[] getTxMasterKey()
  {
	byte[] txMasterKeyRetVal = null;
	if(txMasterKey != null)
	  txMasterKeyRetVal = Arrays.copyOf(txMasterKey, txMasterKey.length);
	return txMasterKeyRetVal;	
  }
  
  /**
   * Stores a copy of the tx master key; <code>null</code> clears it.
   */
  @Override
  public void setTxMasterKey( byte[] txMasterKey)
  {
	if(txMasterKey != null)
	  this.txMasterKey = Arrays.copyOf(txMasterKey, txMasterKey.length);
	else
	  this.txMasterKey = null;
  }
  
  /**
   * Returns a copy of the tx salt key, or <code>null</code> if not set.
   */
  @Override
  public byte[] getTxSaltKey()
  {
	byte[] txSaltKeyRetVal = null;
	if(txSaltKey != null)
	  txSaltKeyRetVal = Arrays.copyOf(txSaltKey, txSaltKey.length);
	return txSaltKeyRetVal;	
  }
  
  /**
   * Stores a copy of the tx salt key; <code>null</code> clears it.
   */
  @Override
  public void setTxSaltKey( byte[] txSaltKey)
  {
	if(txSaltKey != null)
	  this.txSaltKey = Arrays.copyOf(txSaltKey, txSaltKey.length);
	else
	  this.txSaltKey = null;
  }

  /**
   * Returns <code>true</code> if the security type of
   * encryption is AES.
   * 
   * @return If security type of encryption is AES
   */
  public boolean isAES()
  {
	return isAES;
  }
  
  /**
   * Sets AES or non-AES security type of encryption
   * 
   * @param isAES   if or not security type of encryption is AES
   */
  public void setAES( boolean isAES)
  {
	this.isAES = isAES;
  }
  /******** SRTP END *******************************/

  protected MediaTerminalListenersArray listenersArray = null;

  protected boolean mediaStarted = false;

  /**
   * Throws so that subclasses must chain to the (provider, type) constructor, which guarantees a
   * non-null provider.
   */
  protected AbstractMediaTerminal() {
    // prevent default constructor from being used
    throw new IllegalStateException( "invalid constructor");
  }

  /**
   * type is not checked against Type; an unknown value only shows up as "invalid type" in log
   * strings.
   */
  protected AbstractMediaTerminal( ProviderImpl provider, int type) {
    if ( provider == null)
    throw new NullPointerException( "illegal null provider");
    this.provider = provider;
    
    this.type = type;
  }

  public final ProviderImpl getProvider() {
    return provider;
  }

  public final int getType() {
    return type;
  }
  
  @Override
  public final String getHost()
  {
    return host;
  }

  @Override
  public final int getPort()
  {
    return port;
  }

  /**
   * Returns the stored array itself, unlike the key getters, so changing the result changes this
   * terminal's codecs.
   */
  @Override
  public int[] getCodecs()
  {
    return codecs;
  }

  public String getMediaTransport() {
	return mediaTransport;
  }

  public void setMediaTransport(String mediaTransport) {
	this.mediaTransport = mediaTransport;
  }

  @Override
  public final int getDTMFPayloadType()
  {
    return dtmfPayloadType;
  }

  @Override
  public int getPacketTime() {
    return packetTime;
  }
  
  /**
   * Only rejects null and logs the association; no field of this class records the connection.
   */
  void setConnection( ConnectionImpl connection) {
    if ( connection == null) {
      throw new NullPointerException("illegal null connection");
    }
    if ( Log.isEnabled( Log.DEBUG2)) {
      Log.debug2( toString() + " associate with " + connection);
    }
  }

  /**
   * All three must hold. For example, a host with port 5004 but an empty codecs array is still
   * invalid.
   */
  public boolean isValid() {
    return (  (  host != null) 
      && ( port > 0) 
      && ( codecs != null) && ( codecs.length > 0));
  }


  @Override
  public boolean addMediaTerminalListener( MediaTerminalListener listener) {
    if ( listener == null) {
      throw new NullPointerException("illegal null listener");
    }

    if ( Log.isEnabled( Log.DEBUG2)) {
      Log.debug2( toString() + " - add MediaListener " + listener);
    }
    boolean success;
    // The list is created lazily under the lock so that two first adds cannot each create their
    // own list.
    synchronized ( this) {
      if ( listenersArray == null) {
        listenersArray = new MediaTerminalListenersArray();
      }
      success = listenersArray.addListener( listener);
    }
    // Only a listener that was actually added gets the replay. It is sent outside the lock and
    // tells a late subscriber that media is already running.
    if ( success) {
      if ( mediaStarted) {
        // send an event to mark the current state
        dispatchEvent( listener, new MediaStartedEvent( this, "Current state"));
      }
    }
    return success;
  }

  @Override
  public synchronized boolean removeMediaTerminalListener( MediaTerminalListener listener) {
    if ( listener == null) {
      throw new NullPointerException("illegal null listener");
    }
    if ( Log.isEnabled( Log.DEBUG2)) {
      Log.debug2( toString() + " - remove MediaListener " + listener);
    }
    // Returns false when no listener has ever been added.
    if ( listenersArray != null) {
      return listenersArray.removeListener( listener);
    }
    return false;
  }
  
  /**
   * For example, a remote terminal with id 5 and dn 1000 gives "SIP-Remote-mT-5 dn=1000". Without
   * a dn the prefix ends in a space.
   */
  private StringBuffer getPrefix() {
    StringBuffer sb = new StringBuffer( 128);
    sb.append( "SIP-").append( Type.toString( type)).append( "-mT-")
      .append( Integer.toString( id)).append( ' ');
    if ( dn != null) {
      sb.append( "dn=").append( dn);
    }
    return sb;
  }

  public String getDetailedString() {
    StringBuffer sb = getPrefix();

    sb.append( ": Addr=").append( getHost()).append( ':').append( Integer.toString( getPort()))
      .append( ", dtmf=").append( Integer.toString( getDTMFPayloadType()))
      .append( ", codecs=( ")
    ;
    if ( codecs != null) {
      for ( int i = 0; i < codecs.length; i++) {
        sb.append( Codec.toString( codecs[i])).append(' ');
      }
    }
    sb.append( "), pTime=").append( Integer.toString( getPacketTime()));
    sb.append( ", mediaStarted=").append( mediaStarted);

    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuffer sb = getPrefix();
    // A partly configured terminal prints "no media" rather than a host and port that may still be
    // null or -1.
    if ( isValid()) {
      sb.append( ", media=").append( host).append( ':').append( Integer.toString( port))
        .append( ", mediaStarted=").append( mediaStarted)
      ;
    } else {
      sb.append( ", no media");
    }
    return sb.toString();
  }

  public boolean isMediaStarted() {
    return mediaStarted;
  }
  
  public void notifyAll( MediaEvent event) {
    if ( event == null) {
      throw new NullPointerException("illegal null event");
    }

    // The field is read once so that the null check and the later use see the same list, even if a
    // listener is being added concurrently.
    MediaTerminalListenersArray tmp = listenersArray;
    if ( tmp == null) {
      // no listeners - nothing to do
      if ( Log.isEnabled( Log.DEBUG2)) {
        Log.debug2( toString() + " - NO MediaListeners to notify for " + event);
      }
      return;
    }
    
    MediaTerminalListener[] listeners = tmp.getListeners();
    if ( listeners == null) {
      // no listeners - nothing to do
      if ( Log.isEnabled( Log.DEBUG2)) {
        Log.debug2( toString() + " - NO MediaListeners to notify for " + event);
      }
      return;
    }

    // Event ids other than 111 and 112 leave the media state unchanged.
    boolean b = mediaStarted;
    // 111: media started, 112: media stopped
    if ( event.getEventId() == MediaEvent.EventId.MEDIA_STARTED) {
      if ( mediaStarted) {
        // stop current connection media before setting new one
        if ( Log.isEnabled( Log.DEBUG2)) {
          Log.debug2( toString() + " - stop media before processing " + event);
        }
        // Listeners see a stop for the old media before the new start, so a repeated start never
        // looks like two overlapping sessions.
        dispatchEvent( listeners, new MediaStoppedEvent( this, event, false));
      }
      b = true;
    } else if ( event.getEventId() == MediaEvent.EventId.MEDIA_STOPPED) {
      b = false;
    }

    // The state is updated only after dispatch, so listeners that call isMediaStarted during
    // dispatch still see the previous state.
    dispatchEvent( listeners, event);

    // update media state
    mediaStarted = b;
  }

  private void dispatchEvent( MediaTerminalListener[] listeners, MediaEvent event) {
    if ( listeners == null) {
      // no listeners - nothing to do
      return;
    }

    for ( int i = 0; i < listeners.length; i++) {
      dispatchEvent( listeners[i], event);
    }
  }

  private void dispatchEvent( MediaTerminalListener listener, MediaEvent event) {

    if ( Log.isEnabled( Log.DEBUG2)) {
      Log.debug2( toString() + Log.LINE_SEPARATOR + " dispatch media " + event + " to " + listener); 
    } 

    // A listener's exception is logged and swallowed so that the remaining listeners are still
    // notified. Errors are not caught and do propagate.
    try {
      event.dispatch( listener);
    } catch ( Exception e) {
      Log.log( "MEDIA_DISPATCH_EVENT_ERROR", new Object[] { this, event, listener, e});
    }
  }

} // end of class AbstractMediaTerminal
