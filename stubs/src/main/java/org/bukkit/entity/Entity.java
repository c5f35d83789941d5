// Stand-in for the Bukkit API: anything in a world with an id.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {
    private final UUID id;

    public Entity(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }
}
