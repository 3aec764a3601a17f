/*
 * Stand-in for the Bukkit server API: only what the plug-in and the host stand-in call.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
