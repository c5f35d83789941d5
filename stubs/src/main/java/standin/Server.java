// Stand-in for the game server: loads the plug-ins in plugins/ and plays the lines of standard input as players and console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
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
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final BanList banList = new BanList();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final PluginManager pluginManager = new PluginManager();
    public final CommandSender console = message -> show("console", message);
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File root;
    private final PrintStream out;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            server.load(loader, loader.findResource("plugin.yml"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.line(line);
            } catch (RuntimeException e) {
                server.show("console", "error: " + e);
            }
        }
        server.stop();
    }

    /** Loads a plug-in as its plugin.yml describes it, gives it plugins/NAME as data folder and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, URL descriptor) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(root, "plugins/" + yml.get("name")));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((name, c) -> commands.put(name, new Command((String) c.get("usage"), plugin)));
        plugin.onEnable();
        plugins.add(plugin);
        // Tasks scheduled in onEnable run here at once, not on a later tick as on a real server.
        scheduler.runMainTasks();
    }

    /** Plays one input line, then runs the main-thread tasks it scheduled. */
    public void line(String line) throws InterruptedException {
        String[] a = line.trim().split("\\s+");
        Player p = a.length > 1 ? players.get(a[1]) : null;
        switch (a[0]) {
            case "" -> { }
            case "join" -> join(a[1]);
            case "quit" -> quit(p);
            case "move" -> {
                Location to = new Location(p.location.getWorld(), num(a[2]), num(a[3]), num(a[4]), 0, 0);
                PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
                pluginManager.callEvent(event);
                // Unlike a real server, a move cannot be cancelled; only setTo changes where the
                // player ends up.
                p.location = event.getTo();
                out.println(a[1] + " at " + p.location.getX() + " " + p.location.getY() + " " + p.location.getZ());
            }
            case "teleport" -> {
                // Unlike Bukkit's, this event carries no from or to, and it fires before the
                // position changes.
                pluginManager.callEvent(new PlayerTeleportEvent(p));
                p.location = new Location(p.location.getWorld(), num(a[2]), num(a[3]), num(a[4]), 0, 0);
            }
            case "world" -> {
                p.location = new Location(world(a[2]), p.location.getX(), p.location.getY(), p.location.getZ(), 0, 0);
                pluginManager.callEvent(new PlayerChangedWorldEvent(p));
            }
            case "set" -> {
                boolean on = a[3].equals("on");
                switch (a[2]) {
                    case "sprinting" -> p.sprinting = on;
                    case "onground" -> p.onGround = on;
                    case "flying" -> p.flying = on;
                    case "allowflight" -> p.allowFlight = on;
                    case "riptiding" -> p.riptiding = on;
                    case "op" -> p.op = on;
                    default -> throw new IllegalArgumentException(a[2]);
                }
            }
            case "gamemode" -> p.gameMode = GameMode.valueOf(a[2].toUpperCase());
            case "effect" -> {
                PotionEffectType type = PotionEffectType.valueOf(a[2].toUpperCase());
                p.effects.put(type, new PotionEffect(type, Integer.parseInt(a[3])));
            }
            case "glide" -> {
                p.gliding = a[2].equals("on");
                pluginManager.callEvent(new EntityToggleGlideEvent(p));
            }
            case "vehicle" -> {
                if (a[2].equals("enter")) {
                    p.vehicle = new Entity(UUID.randomUUID());
                    pluginManager.callEvent(new VehicleEnterEvent(p));
                } else {
                    pluginManager.callEvent(new VehicleExitEvent(p));
                    p.vehicle = null;
                }
            }
            case "damage" -> pluginManager.callEvent(new EntityDamageEvent(p));
            case "velocity" -> pluginManager.callEvent(new PlayerVelocityEvent(p));
            case "die" -> {
                p.dead = true;
                pluginManager.callEvent(new PlayerDeathEvent(p));
            }
            case "respawn" -> {
                // Respawn keeps the death location, while a real server moves the player to a
                // spawn point.
                p.dead = false;
                pluginManager.callEvent(new PlayerRespawnEvent(p));
            }
            case "block" -> world("world").blocks.put(List.of(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                    Material.valueOf(a[4].toUpperCase()));
            // Only wall-clock time passes; unlike a real server, no ticks run meanwhile.
            case "wait" -> Thread.sleep(Long.parseLong(a[1]));
            default -> {
                Command command = commands.get(a[0]);
                if (command == null) show("console", "Unknown command: " + a[0]);
                else command.execute(console, a[0], Arrays.copyOfRange(a, 1, a.length));
            }
        }
        scheduler.runMainTasks();
    }

    /** Disables the plug-ins and waits for their background tasks. */
    public void stop() throws InterruptedException {
        plugins.forEach(JavaPlugin::onDisable);
        scheduler.finish();
    }

    public void show(String who, String message) {
        out.println("[" + who + "] " + message.replaceAll("§.", ""));
    }

    public UUID idOf(String name) {
        Player p = players.get(name);
        return p != null ? p.getUniqueId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void kick(Player p, String message) {
        show(p.getName(), "kicked: " + message);
        quit(p);
    }

    private void join(String name) {
        // Bans are checked at join, not at login, and a refused name gets no join or quit event.
        if (banList.isBanned(name)) {
            show(name, "refused: You are banned from this server.");
            return;
        }
        // Every join makes a new Player at 0 0 0 in world, with no effects, flags or permissions
        // kept, unlike a real server, which restores saved player data.
        Player p = new Player(idOf(name), name, new Location(world("world"), 0, 0, 0, 0, 0));
        players.put(name, p);
        show("console", name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName());
        show("console", p.getName() + " left the game");
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, k -> new World());
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }
}
