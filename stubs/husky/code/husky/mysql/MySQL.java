/*
 * Stand-in for the code.husky MySQL helper that the plug-in carries as its own library: opens
 * jdbc:mysql://HOST:PORT/DATABASE through mysql-connector-j.
 */
package code.husky.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class MySQL {
    private final String hostname;
    private final String port;
    private final String database;
    private final String user;
    private final String password;

    public MySQL(JavaPlugin plugin, String hostname, String port, String database, String user, String password) {
        this.hostname = hostname;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public Connection openConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + hostname + ":" + port + "/" + database, user, password);
    }
}
