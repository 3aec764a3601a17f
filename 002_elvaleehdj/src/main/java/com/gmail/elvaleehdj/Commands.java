/*
 * Answers the /top command for players only. With no arguments it shows the plugin name, version
 * and authors from KLMain.pdfFile. With one numeric argument it prints that many ranking lines
 * from KLMain.obtenerTop().
 */
package com.gmail.elvaleehdj;

import java.sql.SQLException;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		if(cmd.getName().equalsIgnoreCase("top")){
			//Si quien ejecuta el comando es una terminal...
			if(!(sender instanceof Player)){
				KLMain.log.info(ChatColor.RED + "Este comando solo puede ser ejecutado por usuarios.");
				// Returning false makes Bukkit show the command's usage message.
				return false;
			}
			Player p = (Player)sender;

			if(args.length == 1){
				int i1 = 0;
				int topnumber = 0;
				ArrayList<String> top = null;
				try{
					topnumber = Integer.parseInt(args[0]);
				}
				catch (NumberFormatException exc){
					p.sendMessage(args[0] + " no es un número");
					return false;
				}
				try {
					// obtenerTop caches its list and re-queries only after a death clears
					// topConsultado.
					top = KLMain.obtenerTop();
				} catch (SQLException e) {
					KLMain.log.severe("Error al obtener el TOP.");
					return false;
				}
				// The loop stops at the list end or at topnumber. "/top 3" prints three lines,
				// "/top 0" prints none, and a negative count never matches, so it prints the whole
				// list (at most 15 rows).
				while (i1 != top.size()){
					if(i1 == topnumber) {break;}
					p.sendMessage(ChatColor.AQUA + top.get(i1));
					i1++;
				}
				return true;
			}
			else if(args.length == 0){
				p.sendMessage("Plugin: " + ChatColor.AQUA + KLMain.pdfFile.getName() + ChatColor.WHITE + " Versión: " + ChatColor.AQUA + KLMain.pdfFile.getVersion() + ChatColor.WHITE + ". Autores: " + ChatColor.AQUA + KLMain.pdfFile.getAuthors() + ChatColor.WHITE + ". Para consultar el top escribe /top <cantidad>");
				return true;
			}
			else{
				p.sendMessage("Faltan o sobran argumentos.");
				return false;
			}
		}
		return false;
	}
}
