// Stand-in for Bukkit's IllegalPluginAccessException: a plugin that is not enabled used the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
