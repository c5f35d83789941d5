// Stand-in for the Bukkit API: fired when an entity leaves a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleExitEvent {
    private final Entity exited;

    public VehicleExitEvent(Entity exited) { this.exited = exited; }

    public Entity getExited() { return exited; }
}
