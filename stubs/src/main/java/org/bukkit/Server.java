/*
 * Stand-in for the Bukkit server API: only what the plug-in and the host stand-in call.
 */
package org.bukkit;

import org.bukkit.command.Command;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    Command getPluginCommand(String name);
}
