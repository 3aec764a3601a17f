package com.gmail.elvaleehdj;

import code.husky.mysql.MySQL;
import code.husky.sqlite.SQLite;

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

public final class KLMain extends JavaPlugin implements Listener{
	//Variables, constantes y reservas.
	static Logger log = Logger.getLogger("Minecraft");
	/**
	 * Every query, prepared or not, goes through this statement's connection, so connectDatabase
	 * must have set it before any listener or command queries.
	 */
	static Statement statement = null;
	/**
	 * The counters are working fields. A lookup overwrites them with the stored value, then they
	 * are incremented and written back, so with 4 stored deaths the row gets 5.
	 */
	int cantidadmuertes = 0;
	int cantidadasesinatos = 0;
	static PluginDescriptionFile pdfFile = null;
	/**
	 * Cache flag for top. Every recorded death sets it to false so the next obtenerTop re-reads
	 * the table.
	 */
	static boolean topConsultado = false;
	static ArrayList<String> top = new ArrayList<String>();

	public void connectDatabase() throws SQLException{
		// If USEMySQL is missing from the config, getBoolean gives false and SQLite is used.
		boolean use = getConfig().getBoolean("USEMySQL");
		if(use){
			String user = getConfig().getString("USER");
			String password = getConfig().getString("PASSWORD");
			String ip = getConfig().getString("IP");
			String db = getConfig().getString("DATABASE");
			String port = getConfig().getString("PORT");
			MySQL mysql = new MySQL(this, ip, port, db, user, password);
			Connection c = mysql.openConnection();
			statement = c.createStatement();
			// UNIQUE on user keeps one row per name, which the UPDATE ... WHERE user statements
			// depend on.
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS `top` (`user` VARCHAR( 30 ) NOT NULL UNIQUE, `kills` INTEGER( 10 ) NOT NULL DEFAULT '0', `deaths` INTEGER( 10 ) NOT NULL DEFAULT '0')");
		}
		else if(!use){
			SQLite sqlite = new SQLite(this, "/SQLiteDatabase.db");
			Connection c = sqlite.openConnection();
			statement = c.createStatement();
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS `top` (`user` VARCHAR NOT NULL UNIQUE, `kills` INTEGER NOT NULL DEFAULT 0, `deaths` INTEGER NOT NULL DEFAULT 0)");

		}
		else{
			this.getLogger().severe("Escribio mal el tipo de conexion que se establecera en el archivo de configuración.");
		}
	}

	//Ejecuta una actualizacion con parametros sobre la conexion abierta.
	private static int ejecutarActualizacion(String sql, Object... valores) throws SQLException{
		// Values are bound as parameters, not concatenated into the SQL. JDBC indexes start at 1,
		// so (sql, 3, "Steve") binds 3 to index 1 and "Steve" to index 2.
		try (PreparedStatement ps = statement.getConnection().prepareStatement(sql)) {
			for (int n = 0; n < valores.length; n++){
				ps.setObject(n + 1, valores[n]);
			}
			return ps.executeUpdate();
		}
	}

	//Metodo para escuchar las muertes en el servidor.
	@EventHandler
	public void onKill(PlayerDeathEvent e) throws SQLException{
		//Si el asesino de la entidad es un usuario.
		if(e.getEntity().getKiller() instanceof Player){
			// Only here is the killer known to be a Player, so only this path touches kills.
			String killed = e.getEntity().getName();
			String killer = e.getEntity().getKiller().getName();
			boolean use = getConfig().getBoolean("USEMySQL");

			//Si se usa MySQL.
			if(use){
				//Se obtienen los datos relacionados con la muerte del usuario.
				obtenerDatosMuerto(killed);
				//Se suma 1 a las muertes.
				cantidadmuertes ++;
				//Se ejecuta la consulta.
				ejecutarActualizacion("UPDATE `top` SET `deaths` = ? WHERE user = ? LIMIT 1 ;", cantidadmuertes, killed);
				log.info("Muerte agregada.");
				//Se obtienen los datos relacionados con el asesino del usuario.
				obtenerDatosAsesino(killer);
				//Se suma 1 a las asesinatos.
				cantidadasesinatos ++;
				//Se ejecuta la consulta.
				ejecutarActualizacion("UPDATE `top` SET `kills` = ? WHERE user = ? LIMIT 1 ;", cantidadasesinatos, killer);
				topConsultado = false;
				log.info("Asesinato agregado.");
				
			}
			//Si se usa SQLite
			else if(!use){
				//Se obtienen los datos relacionados con la muerte del usuario.
				obtenerDatosMuerto(killed);
				//Se suma 1 a las muertes.
				cantidadmuertes ++;
				//Se ejecuta la consulta.
				ejecutarActualizacion("UPDATE `top` SET `deaths` = ? WHERE user = ? ;", cantidadmuertes, killed);
				log.info("Muerte agregada.");
				//Se obtienen los datos relacionados con el asesino del usuario.
				obtenerDatosAsesino(killer);
				//Se suma 1 a las asesinatos.
				cantidadasesinatos ++;
				//Se ejecuta la consulta.
				ejecutarActualizacion("UPDATE `top` SET `kills` = ? WHERE user = ?;", cantidadasesinatos, killer);
				topConsultado = false;
				log.info("Asesinato agregado.");
			}
		}
		//Si el asesino no es un usuario.
		else{
			// Deaths from non-player causes still count for the victim, but no kill is recorded.
			String killed = e.getEntity().getName();
			obtenerDatosMuerto(killed);
			//Se suma 1 a las muertes.
			cantidadmuertes ++;
			//Se ejecuta la consulta.
			ejecutarActualizacion("UPDATE `top` SET `deaths` = ? WHERE user = ? ;", cantidadmuertes, killed);
			topConsultado = false;
			log.info("Muerte agregada.");
		}
	}

	/**
	 * Sets cantidadmuertes only when the player's row exists. Otherwise it logs and leaves the
	 * field unchanged.
	 */
	public void obtenerDatosMuerto(String player) throws SQLException{
		//Buscamos los datos en la tabla top.
		try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
			ps.setString(1, player);
			ResultSet reskd = ps.executeQuery();
			if(reskd.next()){
				cantidadmuertes = reskd.getInt("deaths");
			}
			else{
				this.getLogger().severe("ERROR AL EJECUTAR UNA CONSULTA!");
			}
		}
	}

	public void obtenerDatosAsesino(String player) throws SQLException{
		//Buscamos los datos en la tabla top.
		try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
			ps.setString(1, player);
			ResultSet reskl = ps.executeQuery();
			if(reskl.next()){
				cantidadasesinatos = reskl.getInt("kills");
			}
			else{
				this.getLogger().severe("ERROR AL EJECUTAR UNA CONSULTA!");
			}
		}
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) throws SQLException{
		Player player = e.getPlayer();
		boolean use = getConfig().getBoolean("USEMySQL");
		if(use){
			try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
				ps.setString(1, player.getName());
				ResultSet res = ps.executeQuery();
				// Inserts only when no row exists, so rejoining does not collide with the UNIQUE
				// user column.
				if(!res.next()){
					ejecutarActualizacion("INSERT INTO top (user, kills, deaths) VALUES (?, 0, 0)", player.getName());
					this.getLogger().info("Se crearon los datos de usuario para " + player.getName());
				}
			}
		}
		else if(!use){
			try (PreparedStatement ps = statement.getConnection().prepareStatement("SELECT * FROM top WHERE user = ?;")) {
				ps.setString(1, player.getName());
				ResultSet res = ps.executeQuery();
				if(!res.next()){
					ejecutarActualizacion("INSERT INTO top (user, kills, deaths) VALUES (?, 0, 0)", player.getName());
					this.getLogger().info("Se crearon los datos de usuario para " + player.getName());
				}
			}
		}
	}

	//Habilita las escuchas.
	public void habilitarEscuchas(){
		getServer().getPluginManager().registerEvents(this, this);
		getLogger().info("Escuchas habilitadas!");
	}

	/**
	 * Rebuilds at most 15 lines ranked by kills, descending and numbered from 1, e.g. "#1 Steve
	 * con 12 asesinatos.". The same list object is returned until invalidated.
	 */
	public static ArrayList<String> obtenerTop() throws SQLException{
		//Si el top no se ha consultado.
		if(!topConsultado){
			top = new ArrayList<String>();
			int i = 1;
			//Buscamos los datos en la tabla top.
			ResultSet reskl = statement.executeQuery("SELECT * FROM top ORDER BY `kills` DESC LIMIT 0 , 15;");
			log.info("Ejecutando consulta...");
			while (reskl.next()){
				top.add("#" + i +" " + reskl.getString("user") + " con " + reskl.getInt("kills") + " asesinatos.");
				i++;
			}
			//Pongo el top como consultado
			topConsultado = true;
			return top;
		}
		//Return top.
		return top;
	}

	@Override
	public void onEnable(){
		getLogger().info("Plugin habilitado.");
		getLogger().info("Habilitando escuchas...");
		habilitarEscuchas();
		getLogger().info("Cargando archivos de configuracion...");
		// Writes the default config only if none exists, so connectDatabase reads user settings
		// afterwards.
		this.saveDefaultConfig();
		this.getConfig().options().copyDefaults(true);
		getLogger().info("Conectando a la base de datos...");
		try {
			connectDatabase();
		} catch (SQLException e) {
			this.getLogger().severe("Error al conectar con la base de datos: " + e.getMessage());
		}
		getLogger().info("Habilitando comandos...");
		getCommand("top").setExecutor(new Commands());
		// /top without arguments reads pdfFile, which is set only here.
		pdfFile = this.getDescription();
	}

	@Override
	public void onDisable(){
		getLogger().info("Plugin deshabilitado.");
		try {
			if(statement != null){
				Connection c = statement.getConnection();
				statement.cancel();
				statement.close();
				c.close();
			}
		} catch (SQLException e) {
			this.getLogger().severe("Error cerrando la conexión a la base de datos.");
		}
	}
}
