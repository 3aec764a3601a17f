/*
 * Stand-in for the Bukkit server API: only what the plug-in and the host stand-in call.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    void registerEvents(Listener listener, JavaPlugin plugin);
}
