// Stand-in for the Bukkit API: fired when an entity gets into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;

public class VehicleEnterEvent {
    private final Entity entered;

    public VehicleEnterEvent(Entity entered) { this.entered = entered; }

    public Entity getEntered() { return entered; }
}
