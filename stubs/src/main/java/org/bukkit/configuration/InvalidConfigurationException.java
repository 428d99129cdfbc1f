package org.bukkit.configuration;

/** Stand-in for Bukkit's InvalidConfigurationException: text that is not a configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
}
