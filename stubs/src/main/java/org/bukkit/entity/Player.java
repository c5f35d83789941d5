// Stand-in for the Bukkit API: an online player, whose state the stand-in server sets from its input.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final String name;
    public Location location;
    public GameMode gameMode = GameMode.SURVIVAL;
    public Entity vehicle;
    public boolean dead, sprinting, onGround = true, flying, allowFlight, gliding, riptiding, op;
    public final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    public final Set<String> permissions = new HashSet<>();

    public Player(UUID id, String name, Location location) {
        super(id);
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public boolean isDead() { return dead; }
    /**
     * Fixed at 20 while alive, unlike Bukkit, where health follows damage and healing.
     */
    public double getHealth() { return dead ? 0 : 20; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isFlying() { return flying; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isGliding() { return gliding; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public boolean isRiptiding() { return riptiding; }
    public boolean isOnGround() { return onGround; }
    public boolean isSprinting() { return sprinting; }
    /** Movement speed: 0.1, raised 30% by sprinting and 20% a level by Speed, lowered 15% a level by Slowness. */
    public AttributeInstance getAttribute(Attribute attribute) {
        PotionEffect speed = effects.get(PotionEffectType.SPEED), slow = effects.get(PotionEffectType.SLOWNESS);
        // The attribute argument is ignored, so every attribute reads as this movement speed.
        return () -> 0.1 * (sprinting ? 1.3 : 1) * (speed == null ? 1 : 1 + 0.2 * (speed.amplifier() + 1))
                * (slow == null ? 1 : Math.max(0, 1 - 0.15 * (slow.amplifier() + 1)));
    }
    public Location getLocation() { return location.clone(); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    public boolean isOp() { return op; }

    @Override
    public void sendMessage(String message) { Bukkit.server.show(name, message); }

    /**
     * Unlike Bukkit, no kick event is fired; Server.kick prints the message and runs the quit.
     */
    public void kickPlayer(String message) { Bukkit.server.kick(this, message); }
}
