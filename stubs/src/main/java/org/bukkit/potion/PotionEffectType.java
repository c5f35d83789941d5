// Stand-in for the Bukkit API: the potion effects the checks read.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, SLOWNESS, DOLPHINS_GRACE }
