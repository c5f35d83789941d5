// Stand-in for the Bukkit API: the block at a location.
package org.bukkit.block;

import org.bukkit.Material;

public record Block(Material type) {
    public Material getType() { return type; }
}
