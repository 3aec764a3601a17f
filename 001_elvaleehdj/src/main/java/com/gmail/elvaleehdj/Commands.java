/*
 * Handles the /top command for players. It first checks that the sender is a player with the
 * topkills.command.top permission, then branches on the number of arguments. With a type word and
 * a count, it asks KLMain for the cached kills or deaths ranking and sends up to that many lines.
 * With no arguments, it sends the plugin name, version and authors from KLMain.pdfFile, and any
 * other count gets a usage message. All player-facing text and the accepted type words follow
 * KLMain.LANGUAGE.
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
    /**
     * These are the accepted first-argument words for the kills and deaths rankings. They are
     * rewritten on every /top call from KLMain.LANGUAGE: kills and deaths in English, asesinatos
     * and muertes in Spanish.
     */
    static String tipo = null;
    static String tipo2 = null;
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
            // Only the top command is handled; any other command name reaches the final return
            // false.
            if(cmd.getName().equalsIgnoreCase("top")){
            // Console and other non-player senders are turned away before the cast below.
            // Returning false lets Bukkit show the command's usage text.
            if(!(sender instanceof Player)){
                if(KLMain.LANGUAGE == Language.ESPAÑOL){
                    KLMain.log.info("Este comando solo puede ser ejecutado por usuarios.");
                    return false;
                } else if(KLMain.LANGUAGE == Language.ENGLISH){
                    KLMain.log.info("This command can only be executed by users.");
                    return false;
                }
            }
            Player p = (Player) sender;
            if (!p.hasPermission("topkills.command.top")){
                p.sendMessage(ChatColor.RED + "No tienes permisos para ejecutar este comando!");
                return false;
            }
            if(KLMain.LANGUAGE == Language.ESPAÑOL){
                tipo = "asesinatos";
                tipo2 = "muertes";
            } else if (KLMain.LANGUAGE == Language.ENGLISH){
                tipo = "kills";
                tipo2 = "deaths";
            }
                // Two arguments mean /top <type> <count>. The count is parsed first, so a bad
                // number is reported before any database work.
                if (args.length == 2){
                    int topnumber;
                    try{
                        topnumber = Integer.parseInt(args[1]);
                    } catch (NumberFormatException exc){
                                if(KLMain.LANGUAGE == Language.ESPAÑOL){
                                    p.sendMessage(args[1] + " no es un número.");
                                } else if(KLMain.LANGUAGE == Language.ENGLISH){
                                    p.sendMessage(args[1] + " not a number.");
                                }
                                return false;
                                }
                    // Type words match case-insensitively, so in English both kills and KILLS
                    // select the kills ranking.
                    if (args[0].equalsIgnoreCase(tipo)){
                        ArrayList<String> topasesinatos = null;
                        try {
                            // This returns the cached list when no kill has been recorded since
                            // the last query, so repeated /top calls do not reach the database.
                            topasesinatos = KLMain.obtenerTopAsesinatos();
                        } catch (SQLException e) {
                            if(KLMain.LANGUAGE == Language.ESPAÑOL){
                                KLMain.log.severe("Error al obtener el TOP.");
                            } else if (KLMain.LANGUAGE == Language.ENGLISH){
                                KLMain.log.severe("Failed to get the TOP.");
                            }
                            return false;
                        }
                        // The loop stops at the list size or at the requested count, whichever
                        // comes first. With 15 entries, a count of 3 sends 3 lines, 20 sends 15,
                        // and 0 sends none.
                        for (int ia = 0; ia != topasesinatos.size() && ia != topnumber; ia++){
                            p.sendMessage(ChatColor.AQUA + topasesinatos.get(ia));
                        }
                    } else if (args[0].equalsIgnoreCase(tipo2)){
                        ArrayList<String> topmuertes = null;
                        try {
                            topmuertes = KLMain.obtenerTopMuertes();
                        } catch (SQLException e) {
                            if(KLMain.LANGUAGE == Language.ESPAÑOL){
                                KLMain.log.severe("Error al obtener el TOP.");
                            } else if (KLMain.LANGUAGE == Language.ENGLISH){
                                KLMain.log.severe("Failed to get the TOP.");
                            }
                            return false;
                        }
                        for (int ia = 0; ia != topmuertes.size() && ia != topnumber; ia++){
                            p.sendMessage(ChatColor.AQUA + topmuertes.get(ia));
                        }
                    } else {
                        if(KLMain.LANGUAGE == Language.ESPAÑOL)
                            p.sendMessage(ChatColor.RED + "ERROR DE TIPO!" + ChatColor.GREEN + " Tipos disponibles: " + ChatColor.YELLOW + "Asesinatos y muertes" + ChatColor.GREEN + ".");
                        else if(KLMain.LANGUAGE == Language.ENGLISH)
                            p.sendMessage(ChatColor.RED + "TYPE ERROR!" + ChatColor.GREEN + " Available types: " + ChatColor.YELLOW + "Kills and Deaths" + ChatColor.GREEN + ".");
                    }
                    // This is also reached after an unknown type, so the type error message is not
                    // followed by Bukkit's usage text.
                    return true;
                    
                } else if (args.length == 0){
                    if(KLMain.LANGUAGE == Language.ESPAÑOL){
                        p.sendMessage("Plugin: " + ChatColor.AQUA + KLMain.pdfFile.getName() + ChatColor.WHITE + " Versión: " + ChatColor.AQUA + KLMain.pdfFile.getVersion() + ChatColor.WHITE + ". Autores: " + ChatColor.AQUA + KLMain.pdfFile.getAuthors() + ChatColor.WHITE + ". Para consultar el top escribe /top <cantidad>");
                    } else if (KLMain.LANGUAGE == Language.ENGLISH){
                        p.sendMessage("Plugin: " + ChatColor.AQUA + KLMain.pdfFile.getName() + ChatColor.WHITE + " Version: " + ChatColor.AQUA + KLMain.pdfFile.getVersion() + ChatColor.WHITE + ". Autors: " + ChatColor.AQUA + KLMain.pdfFile.getAuthors() + ChatColor.WHITE + ". To consult the top, write /top <ammount>");
                    }
                    return true;
                } else {
                    // One argument, or more than two, ends here with false.
                    if(KLMain.LANGUAGE == Language.ESPAÑOL){
                        p.sendMessage(ChatColor.RED + "Faltan o sobran argumentos. Uso: /top <tipo> <cantidad>");
                    } else if (KLMain.LANGUAGE == Language.ENGLISH){
                        p.sendMessage(ChatColor.RED + "Few or too many arguments. Use: /top <type> <ammount>");
                    }
                    return false;
                }
        }
        return false;
    } 
}
