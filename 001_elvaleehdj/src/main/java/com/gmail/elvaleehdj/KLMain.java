/*
 * Keeps per-player kill and death counts in a `top` table on MySQL or SQLite, chosen by the
 * USEMySQL config flag, and builds the rankings that the /top command shows. onEnable picks the
 * language, registers the event listeners, opens the database through connectDatabase (which
 * stores one shared Statement) and installs the command executor. onJoin adds a zero row for
 * players not yet in the table. onKill reads a player's current count into an instance field, adds
 * one, writes it back and then clears the ranking cache flags. The two ranking methods rebuild
 * their cached lists only when their flag is false.
 */
package com.gmail.elvaleehdj;

import code.husky.mysql.MySQL;
import code.husky.sqlite.SQLite;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class KLMain extends JavaPlugin implements Listener {
    static Logger log = Logger.getLogger("Minecraft");
    /**
     * A single statement is shared by every query, and its connection also prepares each
     * PreparedStatement. It stays null until connectDatabase succeeds.
     */
    static Statement statement = null;
    /**
     * These are scratch counters. obtenerDatosMuerto and obtenerDatosAsesino load a value here,
     * and onKill increments it and writes it back, so each holds whatever the last lookup loaded.
     */
    int cantidadmuertes = 0;
    int cantidadasesinatos = 0;
    /**
     * Assigned at the end of onEnable and read by Commands for its info message.
     */
    static PluginDescriptionFile pdfFile = null;
    /**
     * Each cache flag is true once the matching list below has been built from the database.
     * onKill sets them back to false so the next /top request queries again.
     */
    static boolean topAsesinatosConsultado = false;
    static boolean topMuertesConsultado = false;
    static ArrayList<String> topasesinatos = new ArrayList<String>();
    static ArrayList<String> topmuertes = new ArrayList<String>();
    /**
     * Spanish until onEnable reads UseEnglish from the config.
     */
    public static Language LANGUAGE = Language.ESPAÑOL;

    /**
     * Throws SQLException when opening the connection or creating the table fails; onEnable
     * catches it and logs the message.
     */
    public void connectDatabase() throws SQLException {
        final boolean use = this.getConfig().getBoolean("USEMySQL");
        if (use) {
            final String user = this.getConfig().getString("USER");
            final String password = this.getConfig().getString("PASSWORD");
            final String ip = this.getConfig().getString("IP");
            final String db = this.getConfig().getString("DATABASE");
            final String port = this.getConfig().getString("PORT");
            // The MySQL settings, including the port, are read from the config as strings.
            final MySQL mysql = new MySQL(this, ip, port, db, user, password);
            final Connection c = mysql.openConnection();
            statement = c.createStatement();
            // The table is created only if absent, so a restart keeps existing counts. user is
            // UNIQUE, so each name has at most one row, and kills and deaths start at 0.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `top` (" +
                    "`user` VARCHAR( 30 ) NOT NULL UNIQUE, " +
                    "`kills` INTEGER( 10 ) NOT NULL DEFAULT '0', " +
                    "`deaths` INTEGER( 10 ) NOT NULL DEFAULT '0')");
        } else if (!use) {
            // The SQLite branch creates a table with the same three columns and defaults, only
            // without column widths.
            final SQLite sqlite = new SQLite(this, "/SQLiteDatabase.db");
            final Connection c = sqlite.openConnection();
            statement = c.createStatement();
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `top` (" +
                    "`user` VARCHAR NOT NULL UNIQUE, " +
                    "`kills` INTEGER NOT NULL DEFAULT 0, " +
                    "`deaths` INTEGER NOT NULL DEFAULT 0)");
        } else {
            if (LANGUAGE == Language.ESPAÑOL) {
                this.getLogger().severe("Escribio mal el tipo de conexion que se establecera en el archivo de CONFIGURACION.");
            } else if (LANGUAGE == Language.ENGLISH) {
                this.getLogger().severe("Wrote wrong the type of connection that will be established in the configuration file.");
            }
        }
    }
    @EventHandler
    public void onKill(final PlayerDeathEvent e) throws SQLException {
        // A player killer updates both the victim's deaths and the killer's kills. Any other
        // death, such as from a mob or a fall, updates only the victim's deaths.
        if (e.getEntity().getKiller() instanceof Player) {
            final String killed = e.getEntity().getName();
            final String killer = e.getEntity().getKiller().getName();

            final boolean use = this.getConfig().getBoolean("USEMySQL");
            if (use) {
                // Read-modify-write: the victim's stored deaths are loaded into cantidadmuertes,
                // then written back plus one, so a stored 4 becomes 5.
                this.obtenerDatosMuerto(killed);
                ++cantidadmuertes;
                // UPDATE changes nothing for a name with no row, which is why onJoin inserts one
                // first. Because user is UNIQUE, LIMIT 1 matches at most the one row anyway.
                try (PreparedStatement ps = statement.getConnection().prepareStatement("UPDATE `top` SET `deaths` = ? WHERE user = ? LIMIT 1 ;")) {
                    ps.setInt(1, cantidadmuertes);
                    ps.setString(2, killed);
                    ps.executeUpdate();
                }
                if (LANGUAGE == Language.ESPAÑOL) {
                    log.info("Muerte agregada.");
                } else if (LANGUAGE == Language.ENGLISH) {
                    log.info("Death added");
                }
                this.obtenerDatosAsesino(killer);
                ++cantidadasesinatos;
                try (PreparedStatement ps = statement.getConnection().prepareStatement("UPDATE `top` SET `kills` = ? WHERE user = ? LIMIT 1 ;")) {
                    ps.setInt(1, cantidadasesinatos);
                    ps.setString(2, killer);
                    ps.executeUpdate();
                }
                // Both rankings have changed, so both caches are marked stale.
                topAsesinatosConsultado = false;
                topMuertesConsultado = false;
                if (LANGUAGE == Language.ESPAÑOL) {
                    log.info("Asesinato agregado.");
                } else if (LANGUAGE == Language.ENGLISH) {
                    log.info("Kill added");
                }
            } else if (!use) {
                obtenerDatosMuerto(killed);
                ++cantidadmuertes;
                // Same steps as the MySQL branch, but without LIMIT on the UPDATE.
                try (PreparedStatement ps = statement.getConnection().prepareStatement("UPDATE `top` SET `deaths` = ? WHERE user = ? ;")) {
                    ps.setInt(1, cantidadmuertes);
                    ps.setString(2, killed);
                    ps.executeUpdate();
                }
                if (LANGUAGE == Language.ESPAÑOL) {
                    log.info("Muerte agregada.");
                } else if (LANGUAGE == Language.ENGLISH) {
                    log.info("Death added");
                }
                obtenerDatosAsesino(killer);
                ++cantidadasesinatos;
                try (PreparedStatement ps = statement.getConnection().prepareStatement("UPDATE `top` SET `kills` = ? WHERE user = ?;")) {
                    ps.setInt(1, cantidadasesinatos);
                    ps.setString(2, killer);
                    ps.executeUpdate();
                }
                topAsesinatosConsultado = false;
                topMuertesConsultado = false;
                if (LANGUAGE == Language.ESPAÑOL) {
                    log.info("Asesinato agregado.");
                } else if (LANGUAGE == Language.ENGLISH) {
                    log.info("Kill added");
                }
            }
        } else {
            // With no player killer, only the victim's deaths change. Only the deaths cache is
            // cleared, and the kills list stays cached.
            String killed = e.getEntity().getName();
            obtenerDatosMuerto(killed);
            ++cantidadmuertes;
            try (PreparedStatement ps = statement.getConnection().prepareStatement("UPDATE `top` SET `deaths` = ? WHERE user = ? ;")) {
                ps.setInt(1, cantidadmuertes);
                ps.setString(2, killed);
                ps.executeUpdate();
            }
            topMuertesConsultado = false;
            if (LANGUAGE == Language.ESPAÑOL) {
                log.info("Muerte agregada.");
            } else if (LANGUAGE == Language.ENGLISH) {
                log.info("Death added");
            }
        }
    }
    /**
     * Loads the player's deaths column into cantidadmuertes. When the name has no row it only
     * logs, leaving the field with its previous value.
     */
    public void obtenerDatosMuerto(final String player) throws SQLException {
        try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
            ps.setString(1, player);
            final ResultSet reskd = ps.executeQuery();
            if (reskd.next()) {
                cantidadmuertes = reskd.getInt("deaths");
            } else if (LANGUAGE == Language.ESPAÑOL) {
                log.info("ERROR AL EJECUTAR UNA CONSULTA!");
            } else if (LANGUAGE == Language.ENGLISH) {
                log.info("An error ocurred while trying to execute a query!");
            }
        }
    }
    /**
     * Same as obtenerDatosMuerto, but for the kills column and cantidadasesinatos.
     */
    public void obtenerDatosAsesino(final String player) throws SQLException {
        try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
            ps.setString(1, player);
            final ResultSet reskl = ps.executeQuery();
            if (reskl.next()) {
                cantidadasesinatos = reskl.getInt("kills");
            } else if (LANGUAGE == Language.ESPAÑOL) {
                log.info("ERROR AL EJECUTAR UNA CONSULTA!");
            } else if (LANGUAGE == Language.ENGLISH) {
                log.info("An error ocurred while trying to execute a query!");
            }
        }
    }
    @EventHandler
    public void onJoin(final PlayerJoinEvent e) throws SQLException {
        final Player player = e.getPlayer();
        final boolean use = this.getConfig().getBoolean("USEMySQL");
        if (use) {
            // Both backends run the same lookup. If the joining player's name has no row, a row
            // with 0 kills and 0 deaths is inserted, which the UPDATEs in onKill rely on.
            try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
                ps.setString(1, player.getName());
                final ResultSet res = ps.executeQuery();
                // A row that already exists is left untouched, so rejoining keeps the player's
                // counts.
                if (!res.next()) {
                    try (PreparedStatement insert = statement.getConnection().prepareStatement("INSERT INTO top (user, kills, deaths) VALUES (?, 0, 0)")) {
                        insert.setString(1, player.getName());
                        insert.executeUpdate();
                    }
                    if (LANGUAGE == Language.ESPAÑOL) {
                        this.getLogger().info("Se crearon los datos de usuario para " + player.getName());
                    } else if (LANGUAGE == Language.ENGLISH) {
                        this.getLogger().info("User data for " + player.getName() + " has been created");
                    }
                }
            }
        } else if (!use) {
            try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
                ps.setString(1, player.getName());
                final ResultSet res = ps.executeQuery();
                if (!res.next()) {
                    try (PreparedStatement insert = statement.getConnection().prepareStatement("INSERT INTO top (user, kills, deaths) VALUES (?, 0, 0)")) {
                        insert.setString(1, player.getName());
                        insert.executeUpdate();
                    }
                    if (LANGUAGE == Language.ESPAÑOL) {
                        this.getLogger().info("Se crearon los datos de usuario para " + player.getName());
                    } else if (LANGUAGE == Language.ENGLISH) {
                        this.getLogger().info("User data for " + player.getName() + " has been created");
                    }
                }
            }
        }
    }
    public void habilitarEscuchas() {
        this.getServer().getPluginManager().registerEvents(this, this);
    }
    /**
     * Builds the kills ranking once per cache flag: up to 15 rows ordered by kills, highest first.
     * Each row is formatted in the current language as a numbered line such as "#1 <user> with 12
     * kills." Later calls return the same list until onKill clears the flag.
     */
    public static ArrayList<String> obtenerTopAsesinatos() throws SQLException {
        if (!topAsesinatosConsultado) {
            topasesinatos = new ArrayList<String>();
            // The rank counter starts at 1 and rises per row, so tied players still get distinct
            // numbers in row order.
            int i = 1;
            // LIMIT 0, 15 skips no rows and returns at most 15, so /top never shows more than 15
            // lines.
            final ResultSet reskl = statement.executeQuery("SELECT * FROM top ORDER BY `kills` DESC LIMIT 0 , 15;");
            if (LANGUAGE == Language.ESPAÑOL) {
                log.info("Ejecutando consulta...");
            } else if (LANGUAGE == Language.ENGLISH) {
                log.info("Executing query...");
            }
            if (LANGUAGE == Language.ESPAÑOL) {
                while (reskl.next()) {
                    topasesinatos.add("#" + i + " " + reskl.getString("user") + " con " + reskl.getInt("kills") + " asesinatos.");
                    ++i;
                }
            } else if (LANGUAGE == Language.ENGLISH) {
                while (reskl.next()) {
                    topasesinatos.add("#" + i + " " + reskl.getString("user") + " with " + reskl.getInt("kills") + " kills.");
                    ++i;
                }
            }
            // The flag is set only after the list is fully built. If the query throws, the flag
            // stays false and the next call queries again.
            topAsesinatosConsultado = true;
            return topasesinatos;
        }
        return topasesinatos;
    }
    /**
     * Same as obtenerTopAsesinatos, but ordered by and reporting the deaths column.
     */
    public static ArrayList<String> obtenerTopMuertes() throws SQLException {
        if (!topMuertesConsultado) {
            topmuertes = new ArrayList<String>();
            int i = 1;
            final ResultSet reskl = statement.executeQuery("SELECT * FROM top ORDER BY `deaths` DESC LIMIT 0 , 15;");
            if (LANGUAGE == Language.ESPAÑOL) {
                log.info("Ejecutando consulta...");
            } else if (LANGUAGE == Language.ENGLISH) {
                log.info("Executing query...");
            }
            if (LANGUAGE == Language.ESPAÑOL) {
                while (reskl.next()) {
                    topmuertes.add("#" + i + " " + reskl.getString("user") + " con " + reskl.getInt("deaths") + " muertes.");
                    ++i;
                }
            } else if (LANGUAGE == Language.ENGLISH) {
                while (reskl.next()) {
                    topmuertes.add("#" + i + " " + reskl.getString("user") + " with " + reskl.getInt("deaths") + " deaths.");
                    ++i;
                }
            }
            topMuertesConsultado = true;
            return topmuertes;
        }
        return topmuertes;
    }
    public void onEnable() {
        // Writes the default config file if none exists, so the getConfig reads below find a file.
        this.saveDefaultConfig();
        this.getConfig().options().copyDefaults(true);
        // The language is chosen first because every log line below depends on it.
        boolean lang = this.getConfig().getBoolean("UseEnglish");
        if (!lang) {
            LANGUAGE = Language.ESPAÑOL;
        } else if (lang) {
            LANGUAGE = Language.ENGLISH;
        }
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Plugin habilitado.");
            this.getLogger().info("Habilitando escuchas...");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Plugin enabled.");
            this.getLogger().info("Enabling event listening...");
        }
        this.habilitarEscuchas();
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Cargando archivos de configuracion...");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Loading configuration files ...");
        }
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Conectando a la base de datos...");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Connecting to the database...");
        }
        // A connection failure is only logged; enabling continues and the command is still
        // registered.
        if (LANGUAGE == Language.ESPAÑOL) {
            try {
                this.connectDatabase();
            }
            catch (SQLException e) {
                this.getLogger().severe("Error al conectar con la base de datos: " + e.getMessage());
            }
        } else if (LANGUAGE == Language.ENGLISH) {
            try {
                this.connectDatabase();
            }
            catch (SQLException e) {
                this.getLogger().severe("Error trying to connect to the database: " + e.getMessage());
            }
        }
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Habilitando Metrics...");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Enabled Metrics...");
        }
        try {
            final Metrics metrics = new Metrics(this);
            metrics.start();

        }
        catch (IOException ex) {}
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Habilitando comandos...");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Enabling commands");
        }
        // Installs the /top executor. pdfFile, which its info message uses, is filled in on the
        // next line.
        this.getCommand("top").setExecutor(new Commands());
        pdfFile = this.getDescription();
    } 
    public void onDisable() {
        if (LANGUAGE == Language.ESPAÑOL) {
            this.getLogger().info("Plugin deshabilitado.");
        } else if (LANGUAGE == Language.ENGLISH) {
            this.getLogger().info("Plugin disabled.");
        }
        try {
            // The shared statement is cancelled before it is closed, then its connection is closed. It is
            // null when the database could not be opened.
            if (statement != null) {
                final Connection c = statement.getConnection();
                statement.cancel();
                statement.close();
                c.close();
            }
        }
        catch (SQLException e) {
            this.getLogger().severe("Error closing the connection to the database.");
        }
    }
}
