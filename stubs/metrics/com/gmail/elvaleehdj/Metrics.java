/*
 * Stand-in for Metrics, which reports plug-in statistics to an outside statistics service. That service
 * can't be reached from here and is not rebuilt: start() sends nothing.
 */
package com.gmail.elvaleehdj;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin) throws IOException {
    }

    public void start() {
    }
}
