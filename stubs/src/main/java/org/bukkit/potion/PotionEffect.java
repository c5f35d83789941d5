// Stand-in for the Bukkit API: a potion effect on a player; amplifier 0 is level 1.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int amplifier) {
    public int getAmplifier() { return amplifier; }
}
