// Stand-in for the host's configuration exception class, which cannot be had.
package com.cisco.config;

public class ConfigException extends Exception {
    public ConfigException(String message) { super(message); }
}
