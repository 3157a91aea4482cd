/*
 * log4j appender that redirects output of the "com.dynamicsoft.DsLibs" logger hierarchy into
 * StackLog. The constructor attaches the appender to that logger at DEBUG level, installs a
 * pattern layout and removes the root logger's "stdout" appender. FATAL, ERROR and WARN events are
 * mapped to a mnemonic and written through StackLog.log. Events at other levels are written
 * through StackLog.debug, and only when StackLog has DEBUG enabled.
 */
package com.cisco.jasmin.impl.ds.log;

import com.dynamicsoft.DsLibs.DsUtil.DsLog4j;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogAppender extends AppenderSkeleton
{
  /* dynamicsoft libraries logger */
  public static final String LOG_NAME_PREFIX = "com.dynamicsoft.DsLibs";

  
  public LogAppender()
  {
    Logger log = Logger.getLogger(LOG_NAME_PREFIX);
    // DEBUG lets every event down to that level reach this appender; filtering is left to
    // StackLog.isEnabled in subAppend.
    log.setLevel(Level.DEBUG);

    // PATTERN prints the level, the nested diagnostic context and the message, e.g. "WARN ctx -
    // text".
    layout = new PatternLayout(PATTERN);
  
    DsLog4j.wireCat.setLevel(Level.DEBUG);
    // With log4j's default additivity, events also reach the root logger's appenders, so the
    // console appender named "stdout" is removed from the root below.
    log.addAppender(this);
    
    // remove the root console appender, if present
    Appender consoleApp = Logger.getRootLogger().getAppender("stdout");
    if (consoleApp != null) 
    {
    	Logger.getRootLogger().removeAppender(consoleApp);
    	if (StackLog.isEnabled(StackLog.DEBUG)) 
    	{
    		StackLog.debug("Removed Console Appender for SIP_STACK logs");
    	}
    } 
    else 
    {
    	if (StackLog.isEnabled(StackLog.DEBUG)) 
    	{
    		StackLog.debug("Console Appender for SIP_STACK logs is NOT found");
    		Enumeration e = Logger.getRootLogger().getAllAppenders();
    		while (e.hasMoreElements()) {
    			Appender app = (Appender)e.nextElement();
    			StackLog.debug("Found Appender " + app.getName() + "; " + app);
    		}
    	}
    }
  }
  
  public void append(LoggingEvent event)
  {
      subAppend(event);
  }
  
  protected void subAppend(LoggingEvent event)
  {
    Level level = event.getLevel ();
    String mnemonics = null;
    
    // Only these three levels get a mnemonic; INFO, DEBUG and anything else leave it null and take
    // the debug path.
    if (level.equals (Level.FATAL))
    {
      mnemonics = "DS_STACK_FATAL";
    }
    else if (level.equals (Level.ERROR))
    {
      mnemonics = "DS_STACK_ERROR";
    }
    else if (level.equals (Level.WARN))
    {
      mnemonics = "DS_STACK_WARN";
    }
    
    if(mnemonics == null)
    {
    	if (StackLog.isEnabled(StackLog.DEBUG))
    		StackLog.debug (layout.format (event));
    }
    else
    {
    	StackLog.log(mnemonics, new Object[] {layout.format (event)});
    }
    
    // PatternLayout does not render throwables, so the stack trace is joined here with
    // Layout.LINE_SEP and written as a second entry with the same mnemonic, or at debug, as the
    // message.
    if(layout.ignoresThrowable())
    {
      String[] s = event.getThrowableStrRep ();
      if(s != null)
      {
        StringBuffer sb = new StringBuffer (2048);

        int len = s.length;
        
        for(int i = 0; i < len; i++)
        {
          sb.append (s[i]);
          sb.append (Layout.LINE_SEP);
        }
        
        if(mnemonics == null)
        {
        	if (StackLog.isEnabled(StackLog.DEBUG))
        		StackLog.debug (sb.toString ());
        }
        else
        {
        	StackLog.log(mnemonics, new Object[] {sb.toString ()});
        }
      }
    }
  }
   
  public boolean requiresLayout()
  {
    return true;
  }
  /**
   * Holds no resources of its own, so there is nothing to release.
   */
  public void close()
  {
  }

  public static final String PATTERN = "%p %x - %m";
}
