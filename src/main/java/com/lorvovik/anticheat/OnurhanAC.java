/*
 * The plug-in's main class: saves the default config, creates the WarningManager from it and
 * registers SpeedCheck. It also runs the admin command, which lifts a ban or clears a player's
 * warning counts.
 */
package com.lorvovik.anticheat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class OnurhanAC extends JavaPlugin {

    private WarningManager wm;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        wm = new WarningManager(this);
        Bukkit.getPluginManager().registerEvents(new SpeedCheck(this, wm), this);
    }

    // Returning false makes the server show the command's usage from plugin.yml.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2) return false;
        if (args[0].equalsIgnoreCase("unban")) {
            sender.sendMessage(wm.unban(args[1]) ? "§a" + args[1] + " was unbanned." : "§c" + args[1] + " is not banned.");
        } else if (args[0].equalsIgnoreCase("clear")) {
            wm.clear(Bukkit.getOfflinePlayer(args[1]).getUniqueId());
            sender.sendMessage("§aWarnings of " + args[1] + " cleared.");
        } else {
            return false;
        }
        return true;
    }
}
