// Stand-in for the Bukkit API: fired when a player is teleported.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    public PlayerTeleportEvent(Player player) { super(player); }
}
