// Stand-in for the Bukkit API: the block types the stand-in server knows.
package org.bukkit;

public enum Material {
    AIR, STONE, ICE, PACKED_ICE, BLUE_ICE;

    public boolean isSolid() { return this != AIR; }
}
