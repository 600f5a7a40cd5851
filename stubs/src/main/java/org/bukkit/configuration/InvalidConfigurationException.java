// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
