// Stand-in for the host's configuration exception class, which cannot be had.
package com.cisco.config;

public class ConfigNotFoundException extends ConfigException {
    public ConfigNotFoundException(String message) { super(message); }
}
