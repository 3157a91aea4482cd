/*
 * Parses a semicolon-separated application info string into a VXML host and ports, an application
 * keyword with a URL or local file, and a whisper port, and exposes the results through getters.
 * The constructor only stores the string; until parse() is called the getters return the defaults
 * (HTTP port 8000, HTTPS port 8443, empty strings and false flags). parse() gives the first part
 * to the host/port splitter, the second to the app/URL splitter and the third to the whisper-port
 * splitter, and ignores any further parts. The greeting and start-event flags are set separately
 * through setGreetingEventData.
 */
package com.cisco.jasmin.impl.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class will parse the application info string in given format;
 * appInfo = VxmlPrimaryHost:port[:securedPort[:hostName]];App=Url;port=WhisperPort
 */
public class ApplicationInfo
{
    /**
     * These ports are kept when the string omits them.
     */
    private static String APP_DEFAULT_HTTP_PORT    = "8000";
    private static String APP_DEFAULT_HTTPS_PORT   = "8443";
    private static String APP_RINGTONE             = "ringtone";
    private static String APP_WHISPER              = "whisper";
    private static String APP_WHISPER_PORT         = "port";
    /**
     * A whisper port equal to this value also sets the dummy-port flag.
     */
    private static String APP_WHISPER_DUMMY_PORT   = "4000";

    private String        appInfo                  = "";
    private String        vxmlPort                 = APP_DEFAULT_HTTP_PORT;
    private String        vxmlSecuredPort          = APP_DEFAULT_HTTPS_PORT;
    private String        hostName                 = "";
    private String        vxmlPrimaryHost          = "";
    private boolean       isRingtone               = false;
    private boolean       isWhisper                = false;
    private boolean       isGreeting               = false;
    private boolean       urlPresent               = false;
    private String        url                      = "";
    private String        localFile                = "";
    private String        whisperPort              = "";
    private boolean       dummyPortPresent         = false;
    private boolean       startEvtWait             = false;

    /**
     * Constructor for ApplicationInfo
     * 
     * @param header the application info string
     */
    ApplicationInfo(String header)
    {
        appInfo = header;
    }

    /**
     * This method will parse the application parameters.
     */
    public void parse()
    {
        // Strings of zero or one character are not parsed, so all defaults stay.
        if (appInfo.length() <= 1)
            return;

        List<String> parts = splitAppInfoParts();
        splitServerAndPort(parts.get(0));

        if (parts.size() > 1)
        {
            splitAppAndUrl(parts.get(1));
        }

        if (parts.size() > 2)
        {
            splitWhisperPort(parts.get(2));
        }
    }

    private List<String> splitAppInfoParts()
    {
        // StringTokenizer skips empty tokens, so ";;" collapses and a leading ';' shifts the
        // parts: ";ringtone=x" yields a single part, which goes to the host/port splitter and sets
        // nothing.
        StringTokenizer tokenizer = new StringTokenizer(appInfo, ";");
        List<String> parts = new ArrayList<String>();

        while (tokenizer.hasMoreTokens())
        {
            String part = tokenizer.nextToken();
            parts.add(part);
        }
        return parts;
    }

    private void splitServerAndPort(String arg)
    {
        String str = arg.replaceAll("<", "");
        str = str.replaceAll(">", "");
        String[] split = str.split(":");
        setHostAndPort(split);
    }

    private void setHostAndPort(String[] split)
    {
        // A part with no ':' changes nothing; the third and fourth fields are optional, and any
        // fields after the fourth are ignored.
        if (split.length > 1)
        {
            vxmlPrimaryHost = split[0];
            vxmlPort = split[1];
            if (split.length >= 3)
            {
                vxmlSecuredPort = split[2];
            }   
            if (split.length >= 4)
            {
                hostName = split[3];
            }   
        }
    }

    /**
     * Getter method for HostName.
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Method for setter HostName.
     * @param hostName the hostName to set
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    private void splitAppAndUrl(String arg)
    {
        // Split at the first '=' only, so a query string in the URL is kept whole.
        String[] split = arg.split("=", 2);

        if (split.length > 1)
        {
            // Keywords are matched ignoring case; any other keyword still records the value as a
            // URL or file but sets neither flag.
            if (APP_RINGTONE.equalsIgnoreCase(split[0]))
            {
                isRingtone = true;
            }

            if (APP_WHISPER.equalsIgnoreCase(split[0]))
            {
                isWhisper = true;
            }

            // Values starting with "http:" or "rtsp:", in any case, count as URLs; any other value
            // is stored as both localFile and url, so ringtone=greeting.wav gives getUrl()
            // "greeting.wav" and hasUrl() false.
            if (isUrl(split[1]))
            {
                urlPresent = true;
                url = split[1];
            }
            else
            {
                localFile = split[1];
                url = split[1];
            }
        }
    }

    private boolean isUrl(String arg)
    {
        String temp = arg.toLowerCase(Locale.ENGLISH);
        return (temp.startsWith("http:") || temp.startsWith("rtsp:"));
    }

    private void splitWhisperPort(String arg)
    {
        // This splits on every '=', so only the text between the first and second '=' is taken;
        // the key must be "port", in any case, or the part is ignored.
        String[] split = arg.split("=");

        if (split.length > 1)
        {
            if (!APP_WHISPER_PORT.equalsIgnoreCase(split[0]))
                return;

            if (APP_WHISPER_DUMMY_PORT.equals(split[1]))
                dummyPortPresent = true;

            whisperPort = split[1];
        }
    }

    public String getVxmlSecuredPort()
    {
        return vxmlSecuredPort;
    }

    public String getVxmlPort()
    {
        return vxmlPort;
    }

    public String getVxmlPrimaryHost()
    {
        return vxmlPrimaryHost;
    }

    public boolean isRingtone()
    {
        return isRingtone;
    }

    public boolean hasUrl()
    {
        return urlPresent;
    }

    public String getUrl()
    {
        return url;
    }

    public String getLocalFile()
    {
        return localFile;
    }

    public String getWhisperPort()
    {
        return whisperPort;
    }

    public boolean isWhisper()
    {
        return isWhisper;
    }

    public boolean hasDummyPort()
    {
        return dummyPortPresent;
    }

    /**
     * Whether to wait for the start event.
     * @return boolean
     */
    public boolean waitForStartEvent()
    {
        return startEvtWait;
    }

    /**
     * Whether this is a greeting.
     * @return boolean
     */
    public boolean isGreeting()
    {
        return isGreeting;
    }

    /**
     * Sets the greeting flags; a greeting is also treated as a whisper.
     * @param greeting greeting flag
     * @param waitEvt whether to wait for the start event
     */
    public void setGreetingEventData(boolean greeting, boolean waitEvt)
    {
        this.isGreeting = greeting;

        // Passing false leaves isWhisper as parsed; passing true forces it on.
        if (this.isGreeting)
        {
            this.isWhisper = isGreeting;
        }
        this.startEvtWait = waitEvt;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The greeting and start-event flags are not part of this text.
        return "AppInfo [AI=" + appInfo + ", VxPoS=" + vxmlSecuredPort +
            ", VxPo=" + vxmlPort + ", hostName=" + hostName + ", VxH=" + vxmlPrimaryHost +
            ", bRin=" + isRingtone + ", bUrl=" + urlPresent + ", url=" + url +
            ", LoF=" + localFile + ", WiPo=" + whisperPort + ", bDu=" + dummyPortPresent + "]";
    }
}
