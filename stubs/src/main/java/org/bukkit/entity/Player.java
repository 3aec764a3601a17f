/*
 * Stand-in for the Bukkit server API: only what the plug-in and the host stand-in call.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    boolean hasPermission(String name);

    /** The player who killed this one in its last death, or null. */
    Player getKiller();
}
