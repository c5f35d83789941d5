// Stand-in for the Bukkit API: the static entry point to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

public final class Bukkit {
    public static Server server;

    public static CommandSender getConsoleSender() { return server.console; }
    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static BanList getBanList(BanList.Type type) { return server.banList; }
    /**
     * Matches the name case-sensitively, unlike Bukkit, which ignores case.
     */
    public static Player getPlayerExact(String name) { return server.players.get(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return () -> server.idOf(name); }
    public static PluginManager getPluginManager() { return server.pluginManager; }
}
