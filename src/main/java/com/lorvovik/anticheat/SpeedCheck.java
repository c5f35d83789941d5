/*
 * Rate-limits horizontal movement: each move is converted to blocks per second and compared with a
 * per-player ceiling built from the movement-speed attribute and situational multipliers. A move
 * counts only if it is more than 10% over that ceiling, and each such move adds weighted time to a
 * streak. Once the streak reaches its threshold, the player is set back and a warning goes to
 * WarningManager. The other event handlers record grace timestamps (join, glide, vehicle, riptide,
 * knockback) or call reset, so the next move starts a fresh baseline instead of being measured
 * across a jump in position.
 */
package com.lorvovik.anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SpeedCheck implements Listener {

    private final OnurhanAC plugin;
    private final WarningManager wm;

    /**
     * Streak threshold: over-limit movement adds 2000 points per second, so 600 is reached after
     * 0.3 s of it, for example six moves 50 ms apart.
     */
    private static final long OVER_LIMIT = 600L;
    /**
     * Final multiplier applied to every computed ceiling, giving 28% headroom over the stacked
     * estimates.
     */
    private static final double TOL = 1.28;

    /**
     * lastX, lastZ and lastMove form the baseline for the next speed sample; reset always removes
     * them together with streak.
     */
    private final Map<UUID, Double> lastX = new HashMap<>();
    private final Map<UUID, Double> lastZ = new HashMap<>();
    private final Map<UUID, Long> lastMove = new HashMap<>();
    private final Map<UUID, Long> streak = new HashMap<>();
    private final Map<UUID, Long> lastWarn = new HashMap<>();

    /**
     * Grace timestamps outlive reset and are removed only on quit, so an exemption window keeps
     * running across resets.
     */
    private final Map<UUID, Long> lastJoin = new HashMap<>();
    private final Map<UUID, Long> lastRiptide = new HashMap<>();
    private final Map<UUID, Long> lastGliding = new HashMap<>();
    private final Map<UUID, Long> lastVehicle = new HashMap<>();
    private final Map<UUID, Long> lastVelocity = new HashMap<>();
    private final Map<UUID, Long> lastAirTime = new HashMap<>();

    public SpeedCheck(OnurhanAC plugin, WarningManager wm) {
        this.plugin = plugin;
        this.wm = wm;
    }

    // ==========================================
    // 1. MOVEMENT KONTROLLERİ
    // ==========================================
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (e.getTo() == null) return; 

        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();

        if (p.isDead() || p.getHealth() <= 0.0) {
            reset(id); return;
        }

        // Each exemption below resets and returns, so no sample spans an exempt period; the
        // baseline is rebuilt from the first move after every window (1500 ms join, 2500 ms glide,
        // 2000 ms vehicle, 3000 ms riptide, 1800 ms knockback) has passed.
        if (now - lastJoin.getOrDefault(id, 0L) < 1500) { reset(id); return; }
        if (e.getFrom().getWorld() != null && e.getTo().getWorld() != null && !e.getFrom().getWorld().equals(e.getTo().getWorld())) {
            reset(id); return;
        }
        if (p.getAllowFlight() || p.isFlying() || p.getGameMode().name().equals("CREATIVE") || p.getGameMode().name().equals("SPECTATOR")) {
            reset(id); return;
        }
        if (p.isGliding()) {
            lastGliding.put(id, now); reset(id); return;
        }
        if (now - lastGliding.getOrDefault(id, 0L) < 2500) { reset(id); return; }

        if (p.isInsideVehicle() || p.getVehicle() != null) {
            lastVehicle.put(id, now); reset(id); return;
        }
        if (now - lastVehicle.getOrDefault(id, 0L) < 2000) { reset(id); return; }

        if (p.isRiptiding()) {
            lastRiptide.put(id, now); reset(id); return;
        }
        if (now - lastRiptide.getOrDefault(id, 0L) < 3000) { reset(id); return; }

        if (now - lastVelocity.getOrDefault(id, 0L) < 1800) { reset(id); return; }

        // Marks the player as airborne when off the ground or moving vertically by more than 0.05;
        // maxSpeedPerSec grants the jump allowance for 1200 ms after this.
        if (!p.isOnGround() || Math.abs(e.getTo().getY() - e.getFrom().getY()) > 0.05) {
            lastAirTime.put(id, now);
        }

        double x = e.getTo().getX();
        double z = e.getTo().getZ();

        Double lx = lastX.get(id);
        Double lz = lastZ.get(id);
        // Defaulting to now only matters if lastMove is missing while lastX is present, which
        // reset and the baseline writes never leave behind.
        long lt = lastMove.getOrDefault(id, now);

        // The first move after a reset only stores the baseline, so no speed is computed from a
        // missing origin.
        if (lx == null) {
            lastX.put(id, x); lastZ.put(id, z); lastMove.put(id, now);
            return;
        }

        double d = Math.hypot(x - lx, z - lz);
        double dt = (now - lt) / 1000.0;

        // Jumps over 8 blocks in one event are treated like teleports: the baseline is dropped
        // rather than flagged.
        if (d > 8.0) { reset(id); return; }
        // Near-zero moves refresh only the timestamp; the stored position stays where it was.
        if (d <= 0.005) { lastMove.put(id, now); return; }

        // Flooring dt at 0.04 s keeps bursts of closely spaced events from producing huge speeds:
        // 0.3 blocks 10 ms apart reads as 7.5 m/s, not 30.
        double effectiveDt = Math.max(0.04, dt);
        double speed = d / effectiveDt;
        double max = maxSpeedPerSec(p, now);

        long s = streak.getOrDefault(id, 0L);

        // Hızın toleranslı limitin ne kadar ÜSTÜNDE olduğunu buluyoruz
        double excessPercent = (speed - max) / max;

        // Cezalandırma sadece %10'un üzerinde bir aşım varsa işlenir.
        if (speed > max && excessPercent > 0.10) {
            // Walking on the ground with default attribute gives max 0.10*43.17*1.28 ≈ 5.53; a
            // 0.5-block move in 0.05 s is 10 m/s, about 81% over, so bad = 100 is added.
            long bad = (long) (effectiveDt * 2000);
            s += bad;
            streak.put(id, s);
            
            // The setback returns the player to the previous X/Z but keeps the destination height
            // and facing, so only horizontal progress is undone.
            if (s >= OVER_LIMIT) {
                Location from = e.getFrom();
                Location setback = new Location(from.getWorld(), from.getX(), e.getTo().getY(), from.getZ(), e.getTo().getYaw(), e.getTo().getPitch());
                e.setTo(setback);

                // Warnings are throttled to one per second per player, even while setbacks
                // continue on every over-limit move.
                if (now - lastWarn.getOrDefault(id, 0L) > 1000) {
                    wm.warn(p, WarningManager.CheckType.SPEED, "Speed (" + String.format("%.1f", speed) + "/" + String.format("%.1f", max) + " m/s)");
                    lastWarn.put(id, now);
                }
                streak.put(id, OVER_LIMIT); // Seriyi sınırda tut
                // Returning here skips the baseline update, so the next move is still measured
                // from the last accepted position, and the capped streak flags it immediately if
                // it is again over the limit.
                return;

            }
        } else {
            // Limit altındayken seriyi azalt
            long good = (long) (effectiveDt * 1500);
            // Recovery is slower than accumulation: a clean 50 ms move removes 75 points while a
            // flagged one adds 100, and the streak never goes below zero.
            s = Math.max(0, s - good);
            streak.put(id, s);
        }

        // The baseline advances only on accepted moves.
        lastX.put(id, e.getTo().getX());
        lastZ.put(id, e.getTo().getZ());
        lastMove.put(id, now);
    }

    // ==========================================
    // 2. EVENT LISTENERS 
    // ==========================================
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent e) {
        // Stamping the join time starts the 1500 ms join exemption in onMove.
        UUID id = e.getPlayer().getUniqueId();
        lastJoin.put(id, System.currentTimeMillis());
        reset(id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGlideToggle(EntityToggleGlideEvent e) {
        // Fires on both starting and stopping a glide, so the 2500 ms grace also covers the
        // landing.
        if (e.getEntity() instanceof Player) {
            UUID id = e.getEntity().getUniqueId();
            lastGliding.put(id, System.currentTimeMillis());
            reset(id);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent e) {
        if (e.getEntered() instanceof Player) {
            UUID id = e.getEntered().getUniqueId();
            lastVehicle.put(id, System.currentTimeMillis());
            reset(id);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent e) {
        if (e.getExited() instanceof Player) {
            UUID id = e.getExited().getUniqueId();
            lastVehicle.put(id, System.currentTimeMillis());
            reset(id);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) { reset(e.getEntity().getUniqueId()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRespawn(PlayerRespawnEvent e) { reset(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldChange(PlayerChangedWorldEvent e) { reset(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) { reset(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Any damage to a player opens the same 1800 ms window as a velocity change, covering
        // knockback.
        if (e.getEntity() instanceof Player) lastVelocity.put(e.getEntity().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        lastVelocity.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Quitting clears every per-player map, including the warn throttle, so nothing carries
        // over to the next session.
        UUID id = e.getPlayer().getUniqueId();
        reset(id);
        lastJoin.remove(id);
        lastRiptide.remove(id);
        lastGliding.remove(id);
        lastVehicle.remove(id);
        lastVelocity.remove(id);
        lastAirTime.remove(id);
        lastWarn.remove(id);
    }

    /**
     * Clears only the baseline and streak; grace timestamps are kept.
     */
    private void reset(UUID id) { 
        lastX.remove(id); 
        lastZ.remove(id); 
        lastMove.remove(id); 
        streak.remove(id); 
    }

    // ==========================================
    // 3. MAX HIZ HESAPLAMA (MC ATTRIBUTE BASED)
    // ==========================================
    private double maxSpeedPerSec(Player p, long now) {
        // Fallback used when the player has no movement-speed attribute.
        double attr = 0.10;

        if (p.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED) != null) {
            attr = p.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
        }

        // Attribute değerini blok/saniyeye çevir
        double base = attr * 43.17;

        boolean isSprinting = p.isSprinting();
        // Counts as airborne either while off the ground now or within 1200 ms of the last
        // recorded air time.
        boolean isJumpOrAir = !p.isOnGround() || (now - lastAirTime.getOrDefault(p.getUniqueId(), 0L)) < 1200;

        // === SPRINT CARPANI ===
        if (isSprinting) {
            base *= 1.30; // Sprint (Normal Sprint %30 artırır)
        }

        // === BUNNY HOP CARPANI ===
        if (isSprinting && isJumpOrAir) {
            // Multipliers stack: sprinting and airborne gives 1.30*1.45 = 1.885, so the default
            // attribute reaches 4.317*1.885*1.28 ≈ 10.4 m/s.
            base *= 1.45; // Sprint + zıplama
        } else if (isJumpOrAir) {
            base *= 1.20; // Normal zıplama sınırı
        }

        // === ENGEL PAYI ===
        Block blockAbove = p.getLocation().clone().add(0, 2.1, 0).getBlock();
        // Checks the block 2.1 above the feet; a solid block there adds 20%.
        if (blockAbove.getType().isSolid()) {
            base *= 1.20; // Başın üstünde katı blok varsa
        }

        // === POTION EFFECTS (POTANSIYEL HIZLANDIRICILAR) ===
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect speedEffect = p.getPotionEffect(PotionEffectType.SPEED);
            if (speedEffect != null) {
                // Amplifier 0 is level 1, giving ×1.20; amplifier 1 gives ×1.40.
                int level = speedEffect.getAmplifier() + 1; // Level 1, 2, 3...
                // Her speed leveli %20 artırıyor
                base *= (1.0 + (level * 0.20));
            }
        }

        if (p.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            base *= 2.0; // Dolphin's Grace
        }

        // === BUZ / ICE PAYI ===
        Block blockBelow = p.getLocation().subtract(0, 0.5, 0).getBlock();
        // Samples the block half a block below the feet, so only standing on these ice types
        // grants the extra 80%.
        if (blockBelow.getType() == Material.ICE || blockBelow.getType() == Material.PACKED_ICE || blockBelow.getType() == Material.BLUE_ICE) {
            base *= 1.80; // Buz üzerinde %80 pay
        }

        return base * TOL;
    }
}
