/*
 * Stand-in for the code.husky SQLite helper that the plug-in carries as its own library: opens the SQLite
 * file named inside the plug-in's data folder, through sqlite-jdbc.
 */
package code.husky.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class SQLite {
    private final JavaPlugin plugin;
    private final String dbLocation;

    public SQLite(JavaPlugin plugin, String dbLocation) {
        this.plugin = plugin;
        this.dbLocation = dbLocation;
    }

    public Connection openConnection() throws SQLException {
        plugin.getDataFolder().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), dbLocation));
    }
}
