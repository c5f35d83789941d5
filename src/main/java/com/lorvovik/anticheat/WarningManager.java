/*
 * Counts detections per player and per check type, sends an alert to the console and to permitted
 * online players, and escalates to a ban, kick or flag once a type's count reaches the configured
 * maximum. Every warning is appended on a background task to a log file in the plugin's data
 * folder, and optionally posted as JSON to a configured webhook URL. Punishments are scheduled on
 * the main server thread. Counts live only in memory and are cleared by clear or unban.
 */
package com.lorvovik.anticheat;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class WarningManager {

    public enum CheckType { 
        FLY, REACH, KNOCKBACK, KILLAURA, SPEED, AIRPLACE, FASTPLACE, FASTBREAK, SCAFFOLD, BOATFLY, BLINK, NOFALL, FASTLADDER 
    }

    private final OnurhanAC plugin;
    /**
     * Per-player counters keyed by check type; each type counts toward the maximum on its own.
     */
    private final Map<UUID, Map<CheckType, Integer>> warnings = new HashMap<>();
    private final File logFile;
    private final int maxWarnings;
    private final boolean banEnabled;
    private final boolean kickEnabled;

    public WarningManager(OnurhanAC plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "detections.log");

        // Read once at construction and held at 1 or more; defaults are 3 warnings, ban off, kick
        // on.
        this.maxWarnings = Math.max(1, plugin.getConfig().getInt("Punishment.MaxWarnings", 3));
        this.banEnabled = plugin.getConfig().getBoolean("Punishment.Ban", false);
        this.kickEnabled = plugin.getConfig().getBoolean("Punishment.Kick", true);
    }

    public void warn(Player p, CheckType type, String reason) {
        UUID id = p.getUniqueId();

        // The inner map is created on a player's first warning; counts start at 0, so the first
        // warning is 1.
        Map<CheckType, Integer> map = warnings.computeIfAbsent(id, k -> new EnumMap<>(CheckType.class));
        int count = map.getOrDefault(type, 0) + 1;
        map.put(type, count);

        String alertMsg = "§8[§c§lOnurhanAC§8] §f" + p.getName() + " §7flagged for: §c" + type.name() + " §8(§e" + reason + "§8) §8[§e" + count + "/" + maxWarnings + "§8]";
        Bukkit.getConsoleSender().sendMessage(alertMsg);

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("anticheat.alerts") || staff.isOp()) {
                staff.sendMessage(alertMsg);
            }
        }

        // The count for this type goes back to 0 when punishing, so with the default 3 a player is
        // punished on the 3rd, 6th, 9th warning of that type.
        if (count >= maxWarnings) {
            map.put(type, 0);
            String action = applyPunishment(p, type);
            logAsync(p, type, reason, action);
        } else {
            logAsync(p, type, reason, "WARN");
        }
    }

    // Ceza Bukkit ana thread'inde uygulanır
    private String applyPunishment(Player p, CheckType type) {
        // A ban takes precedence over a kick; the ban is by name with no expiry date, and the
        // player is kicked in the same main-thread task.
        if (banEnabled) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.getBanList(BanList.Type.NAME).addBan(
                        p.getName(),
                        "Unfair advantage detected. Reason: " + type.name(),
                        (Date) null,
                        "OnurhanAC"
                );
                p.kickPlayer("§c[Warden Anti-Cheat]\n§7You have been banned.\n§eReason: §f" + type.name());
            });
            // The label is returned before the scheduled task runs, so the log records the
            // configured action, not its outcome.
            return "BAN";
        } else if (kickEnabled) {
            Bukkit.getScheduler().runTask(plugin, () -> p.kickPlayer(
                    "§c[Warden Anti-Cheat]\n§7Unfair advantage detected.\n§eReason: §f" + type.name()
            ));
            return "KICK";
        }
        // When neither ban nor kick is enabled, the threshold only changes the logged action to
        // FLAG.
        return "FLAG";
    }

    private void logAsync(Player p, CheckType type, String reason, String action) {
        // File and network work run off the main thread; any exception in this task ends it
        // without output.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (!plugin.getDataFolder().exists()) {
                    plugin.getDataFolder().mkdirs();
                }
                String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                String line = "[" + ts + "] " + p.getName() + " (" + p.getUniqueId() + ") | " + type + " | " + action + " | " + reason + System.lineSeparator();

                // Opens in append mode, so each detection adds one line to the existing log.
                try (FileWriter fw = new FileWriter(logFile, true)) {
                    fw.write(line);
                }

                // The webhook URL is read from config on every detection, so a change takes effect
                // once the config is reloaded.
                String webhookUrl = plugin.getConfig().getString("DiscordWebhook.URL");
                if (webhookUrl != null && !webhookUrl.isEmpty()) {
                    sendDiscordWebhook(webhookUrl, p.getName(), type.name(), reason, action);
                }
                
            } catch (Exception e) {
            }
        });
    }

    private void sendDiscordWebhook(String urlString, String playerName, String hackType, String reason, String action) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "OnurhanAC");
            conn.setDoOutput(true);

            // The embed color is chosen from the action: BAN, KICK, or anything else.
            String color = action.equals("BAN") ? "9109504" : (action.equals("KICK") ? "16711680" : "16753920");
            String json = "{\"username\": \"Warden Anti-Cheat\",\"embeds\": [{\"title\": \"⚠️ Suspicious Activity Detected\",\"color\": " + color + ",\"fields\": [{\"name\": \"Player\", \"value\": \"" + playerName + "\", \"inline\": true},{\"name\": \"Check\", \"value\": \"" + hackType + "\", \"inline\": true},{\"name\": \"Action\", \"value\": \"" + action + "\", \"inline\": true},{\"name\": \"Reason\", \"value\": \"" + reason + "\"}]}]}";

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = json.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // Reading the response code makes the request complete; the code itself is not used.
            conn.getResponseCode();
        } catch (Exception e) {
            // Webhook hatasını sessizce yut
        }
    }

    /**
     * Drops all check-type counts for the player at once.
     */
    public void clear(UUID id) {
        warnings.remove(id);
    }

    /**
     * Returns true only if a name ban existed and was pardoned; warning counts are cleared either
     * way.
     */
    public boolean unban(String playerName) {
        boolean unbanned = false;
        
        // 1. Ban listesinden sil
        try {
            BanList banList = Bukkit.getBanList(BanList.Type.NAME);
            if (banList.isBanned(playerName)) {
                banList.pardon(playerName);
                unbanned = true;
            }
        } catch (Exception e) {
        }

        // 2. OnurhanAC warnings map'inden temizle
        Player p = Bukkit.getPlayerExact(playerName);
        // Online players are matched by exact name; otherwise the UUID comes from the
        // offline-player lookup.
        if (p != null) {
            warnings.remove(p.getUniqueId());
        } else {
            // Oyuncu sunucuda değilse offline player üzerinden UUID bulup warnings map'ini temizle
            OfflinePlayer op = Bukkit.getOfflinePlayer(playerName);
            if (op != null && op.getUniqueId() != null) {
                warnings.remove(op.getUniqueId());
            }
        }

        return unbanned;
    }

}
