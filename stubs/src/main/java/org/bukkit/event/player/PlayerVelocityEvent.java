// Stand-in for the Bukkit API: fired when a player's velocity is changed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerVelocityEvent extends PlayerEvent {
    public PlayerVelocityEvent(Player player) { super(player); }
}
