// Stand-in for the Bukkit API: fired when an entity starts or stops gliding.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityToggleGlideEvent extends EntityEvent {
    public EntityToggleGlideEvent(Entity entity) { super(entity); }
}
