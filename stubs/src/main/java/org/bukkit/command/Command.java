// Stand-in for the Bukkit API: a command a plug-in declares in its plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
    private final String usage;
    private final JavaPlugin owner;

    public Command(String usage, JavaPlugin owner) {
        this.usage = usage;
        this.owner = owner;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (!owner.onCommand(sender, this, label, args)) sender.sendMessage(usage.replace("<command>", label));
    }
}
