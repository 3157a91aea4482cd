/*
 * Properties read from a file or layered over given defaults, with getters that trim values and
 * parse them as boolean, int or long. Two-argument keys are joined by getKey into "prefix.key", or
 * used alone when the prefix is null. Without a default, a missing key gives null for strings,
 * false for booleans and a NumberFormatException for int and long. With a default, the default is
 * returned only when the key is missing.
 */
package com.cisco.jasmin.impl.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SmartProperties extends Properties {

    static final long serialVersionUID = 6547778641524093022L ;
    
    /**
     * Always throws, so a subclass must chain to the file or Properties constructor.
     */
    protected SmartProperties() {
        throw new IllegalStateException("invalid constructor") ;
    }

    public SmartProperties(String fileName)
        throws IOException {
        if (fileName == null) {
            throw new NullPointerException("illegal null fileName") ;
        }

        // load(InputStream) reads the file as ISO 8859-1, and finally closes it even if loading
        // fails.
        FileInputStream in = new FileInputStream(fileName) ;
        try {
           load(in) ;
        }
        finally {
            in.close() ;
        }
    }

    public SmartProperties(Properties properties) {
        // The given properties become defaults that getProperty falls back to; the null check can
        // only come after super().
        super(properties) ;

        if (properties == null) {
            throw new NullPointerException("illegal null properties") ;
        }
    }

    public String getStringValue(String key) {
        if (key == null) {
            throw new NullPointerException("illegal null key") ;
        }

        String value = getProperty(key) ;
        if (value == null) {
            return(null) ;
        }

        // Trimming lets a value such as " 42 " parse as 42 in the typed getters.
        return(value.trim()) ;
    }

    public boolean getBooleanValue(String key) {
        // Boolean.valueOf is true only for "true" in any letter case; anything else, including
        // null, gives false.
        return(Boolean.valueOf(getStringValue(key)).booleanValue()) ;
    }

    public int getIntValue(String key) {
        return(Integer.valueOf(getStringValue(key)).intValue()) ;
    }

    public long getLongValue(String key) {
        return(Long.valueOf(getStringValue(key)).longValue()) ;
    }
    
    public String getStringValue(String keyPrefix, String key) {
        return(getStringValue(getKey(keyPrefix, key))) ;
    }

    public boolean getBooleanValue(String keyPrefix, String key) {
        return(getBooleanValue(getKey(keyPrefix, key))) ;
    }

    public int getIntValue(String keyPrefix, String key) {
        return(getIntValue(getKey(keyPrefix, key))) ;
    }

    public long getLongValue(String keyPrefix, String key) {
        return(getLongValue(getKey(keyPrefix, key))) ;
    }

    /**
     * A value that is present but not "true" still gives false; the default is used only when the
     * key is absent.
     */
    public boolean getBooleanValue(String key, boolean defaultValue) {
        String tmp = getStringValue(key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Boolean.valueOf(tmp).booleanValue()) ;
    }

    public boolean getBooleanValue(String keyPrefix, String key, boolean defaultValue) {
        String tmp = getStringValue(keyPrefix, key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Boolean.valueOf(tmp).booleanValue()) ;
    }

    public int getIntValue(String keyPrefix, String key, int defaultValue) {
        String tmp = getStringValue(keyPrefix, key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Integer.valueOf(tmp).intValue()) ;
    }

    /**
     * A value that is present but not numeric throws NumberFormatException rather than returning
     * the default.
     */
    public int getIntValue(String key, int defaultValue) {
        String tmp = getStringValue(key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Integer.valueOf(tmp).intValue()) ;
    }

    public long getLongValue(String key, long defaultValue) {
        String tmp = getStringValue(key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Long.valueOf(tmp).longValue()) ;
    }

    public long getLongValue(String keyPrefix, String key, long defaultValue) {
        String tmp = getStringValue(keyPrefix, key) ;
        if (tmp == null) {
            return(defaultValue) ;
        }
        return(Long.valueOf(tmp).longValue()) ;
    }
    
    private String getKey(String keyPrefix, String key) {
        if (key == null) {
            throw new NullPointerException("illegal null key") ;
        }
        // Example: ("db", "port") gives "db.port", and (null, "port") gives "port".
        return(keyPrefix != null ? keyPrefix+'.'+key : key) ;
    }

}
