/*
 * Drives the plug-in through Server with the same text lines its console reads, then checks the
 * printed output, detections.log and a local webhook. Each test starts a fresh server in its own
 * temporary folder, optionally seeding config.yml, then plays joins, waits and moves. It calls
 * stop before reading any output, so background work has ended. moves() turns a step size into a
 * speed the checks see, and joinAndWarn() builds the common case of one warned player.
 */
package com.lorvovik.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.Server;

/** Runs the plug-in in the stand-in server, loaded through its plugin.yml, and reads what the server prints. */
class OnurhanACTest {

    /**
     * A new empty folder for each test keeps config.yml and detections.log from leaking between
     * tests.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Starts the server, with the given config.yml in the data folder if not null. */
    private void start(String config) throws Exception {
        File folder = new File(dir, "plugins/OnurhanAC");
        // Written before load, so saveDefaultConfig finds the file and keeps it instead of copying
        // the default.
        if (config != null) {
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), config);
        }
        // The constructor sets Bukkit.server, so static Bukkit calls here and in the plug-in reach
        // this server; the stream autoflushes into out.
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Loading reads plugin.yml from the test classpath and runs onEnable.
        server.load(getClass().getClassLoader(), getClass().getResource("/plugin.yml"));
    }

    private void run(List<String> lines) throws Exception {
        for (String line : lines) server.line(line);
    }

    private void run(String... lines) throws Exception {
        run(List.of(lines));
    }

    /** Nine moves back and forth at z, each `step` blocks; back to back they count 0.04 s each. */
    private static List<String> moves(String name, double step, int z) {
        List<String> lines = new ArrayList<>();
        // Odd i gives x = step and even i gives 0, so each move from the origin covers step
        // blocks: 0.5 blocks in 0.04 s is 12.5 m/s, the figure expected in the first alert.
        for (int i = 1; i <= 9; i++) lines.add("move " + name + " " + (i % 2) * step + " 0 " + z);
        return lines;
    }

    /** Joins player a and, past the join grace, makes him fast enough to be warned once. */
    private void joinAndWarn() throws Exception {
        // wait sleeps the thread, so the grace passes in real time.
        run("join a", "wait 1600");
        run(moves("a", 0.5, 0));
    }

    private String stop() throws Exception {
        // stop waits for background tasks, so asynchronous output and files are complete when
        // read.
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    private String log() throws Exception {
        return Files.readString(new File(dir, "plugins/OnurhanAC/detections.log").toPath());
    }

    @Test
    void startSavesTheDefaultConfig() throws Exception {
        start(null);
        stop();
        String config = Files.readString(new File(dir, "plugins/OnurhanAC/config.yml").toPath());
        assertTrue(config.contains("MaxWarnings: 3") && config.contains("Kick: true"), config);
    }

    @Test
    void fastWalkerIsSetBackWarnedAndLoggedWhileNormalWalkerIsNot() throws Exception {
        start(null);
        run("join fast", "join walk", "wait 1600");
        run(moves("fast", 0.5, 0));
        // 0.2 blocks a move is 5 m/s, under the 5.5 m/s ceiling.
        run(moves("walk", 0.2, 0));
        String out = stop();
        assertTrue(out.contains("fast flagged for: SPEED (Speed (12.5/5.5 m/s)) [1/3]\nfast at 0.0 0.0 0.0"), out);
        assertFalse(out.contains("walk flagged"), out);
        // The log must hold exactly one line: something in brackets, the name, the id in
        // parentheses, the check, the action WARN and the detail.
        assertTrue(log().matches("\\[.+] fast \\([-0-9a-f]+\\) \\| SPEED \\| WARN \\| Speed \\(12.5/5.5 m/s\\)\\s*"), log());
    }

    @Test
    void ceilingRulesRaiseOrLowerTheLimit() throws Exception {
        start(null);
        String[] names = {"base", "spr", "air", "roof", "spd", "dol", "ice", "walk", "slow", "slow3"};
        for (String name : names) run("join " + name);
        // roof gets stone two blocks above y 0 at z 10, and ice stands on ice at z 20; x stays
        // between 0 and 0.28, which Location.getBlock floors to column 0, so those blocks stay in
        // the player's column.
        run("wait 1600", "set spr sprinting on", "set air onground off", "block 0 2 10 STONE", "effect spd SPEED 0",
                "effect dol DOLPHINS_GRACE 0", "block 0 -1 20 ICE", "effect slow SLOWNESS 0",
                "effect slow3 SLOWNESS 2");
        // 7 m/s is over the 5.5 m/s walking ceiling by more than 10%, and under each raised one.
        for (String name : List.of("base", "spr", "air", "spd", "dol")) run(moves(name, 0.28, 0));
        run(moves("roof", 0.28, 10));
        run(moves("ice", 0.28, 20));
        // 5.5 m/s is within the walking ceiling, and over the one that slowness lowers.
        run(moves("walk", 0.22, 0));
        run(moves("slow", 0.22, 0));
        // Slowness III leaves 2.37 m/s: walking at 2.3 m/s is within the ceiling.
        run(moves("slow3", 0.092, 0));
        String out = stop();
        for (String name : names) {
            // Each name is in the failure message, so a broken rule shows which player it hit.
            assertEquals(name.equals("base") || name.equals("slow"), out.contains(" " + name + " flagged"), name + "\n" + out);
        }
    }

    @Test
    void exemptionsAndResetsKeepAFastPlayerFromBeingWarned() throws Exception {
        start(null);
        String[] exempt = {"set fly allowflight on", "gamemode cre creative", "glide gli on", "vehicle veh enter",
                "set rip riptiding on", "damage dmg", "velocity vel", "die dead"};
        String[] resets = {"teleport tp 0 0 0", "world wc nether", "respawn rs"};
        List<String> names = new ArrayList<>(List.of("ctl", "far"));
        // The second word of each line names the player it acts on; ctl gets no exemption and far
        // gets no reset.
        for (String line : exempt) names.add(line.split(" ")[1]);
        for (String line : resets) names.add(line.split(" ")[1]);
        for (String name : names) run("join " + name);
        // late joins after the wait, so its moves fall inside its own join grace.
        run("wait 1600", "join late");
        run(exempt);
        for (String name : names) {
            List<String> lines = moves(name, name.equals("far") ? 9 : 0.5, 0);
            for (String reset : resets) {
                // Halfway through the moves, each of these starts the count again.
                if (reset.split(" ")[1].equals(name)) lines.add(5, reset);
            }
            run(lines);
        }
        run(moves("late", 0.5, 0));
        String out = stop();
        assertTrue(out.contains(" ctl flagged"), out);
        // Splitting on the console alert prefix gives one piece more than there are alerts, so ctl
        // must be the only one warned; far's 9-block steps, 225 m/s, must not warn.
        assertEquals(1, out.split("\\[console] \\[OnurhanAC]").length - 1, out);
    }

    @Test
    void alertsReachOpsAndAlertPermissionOnly() throws Exception {
        start(null);
        run("join cheat", "join op", "join staff", "join plain", "set op op on", "wait 1600");
        // Added on the Player object itself, which join has just created.
        Bukkit.getPlayerExact("staff").permissions.add("anticheat.alerts");
        run(moves("cheat", 0.5, 0));
        String out = stop();
        for (String who : List.of("console", "op", "staff")) assertTrue(out.contains("[" + who + "] [OnurhanAC] cheat flagged"), out);
        assertFalse(out.contains("[plain]") || out.contains("[cheat] [OnurhanAC]"), out);
    }

    @Test
    void kickComesAtTheThirdWarningByDefault() throws Exception {
        start(null);
        joinAndWarn();
        run("wait 1100");
        run(moves("a", 0.5, 0));
        // Read without stopping: two rounds in, there must be no kick yet.
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("kicked"));
        run("wait 1100");
        run(moves("a", 0.5, 0));
        String out = stop();
        assertTrue(out.contains("[3/3]\na at 0.0 0.0 0.0\n[a] kicked: [Warden Anti-Cheat]\nUnfair advantage detected.\nReason: SPEED\n[console] a left the game"), out);
        assertTrue(log().contains("| SPEED | KICK |"), log());
    }

    @Test
    void banIsLiftedByUnban() throws Exception {
        start("Punishment:\n  MaxWarnings: 1\n  Ban: true\n");
        joinAndWarn();
        // The first join is refused, unban succeeds, the rejoin works and a second unban finds no
        // ban. The bare command and the unknown pardon both make onCommand return false, so the
        // usage line appears twice.
        run("join a", "anticheat unban a", "join a", "anticheat unban a", "anticheat", "anticheat pardon a");
        String out = stop();
        assertTrue(out.contains("[a] kicked: [Warden Anti-Cheat]\nYou have been banned.\nReason: SPEED"), out);
        assertTrue(out.contains("[a] refused: You are banned from this server.\n[console] a was unbanned.\n[console] a joined the game\n"
                + "[console] a is not banned.\n[console] /anticheat unban|clear <player>\n[console] /anticheat unban|clear <player>"), out);
        assertTrue(log().contains("| SPEED | BAN |"), log());
    }

    @Test
    void onlyFlagIsLoggedWhenBanAndKickAreOffAndMaxWarningsIsHeldAtOne() throws Exception {
        start("Punishment:\n  MaxWarnings: 0\n  Ban: false\n  Kick: false\n");
        joinAndWarn();
        String out = stop();
        assertTrue(out.contains("[1/1]") && !out.contains("kicked"), out);
        assertTrue(log().contains("| SPEED | FLAG |"), log());
    }

    @Test
    void clearRestartsTheCount() throws Exception {
        start(null);
        joinAndWarn();
        run("anticheat clear a", "wait 1100");
        run(moves("a", 0.5, 0));
        String out = stop();
        assertTrue(out.contains("[console] Warnings of a cleared."), out);
        // Two [1/3] alerts show the count went back to zero after clear.
        assertEquals(2, out.split("\\[console] \\[OnurhanAC] a flagged for: SPEED \\(.*\\) \\[1/3]").length - 1, out);
    }

    @Test
    void webhookGetsEachWarning() throws Exception {
        StringBuilder body = new StringBuilder();
        // Port 0 takes any free port, which is read back through getAddress for the webhook URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            body.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            start("DiscordWebhook:\n  URL: http://127.0.0.1:" + http.getAddress().getPort() + "/hook\n");
            joinAndWarn();
            // The body is checked only after stop has waited for the background post.
            stop();
        } finally {
            http.stop(0);
        }
        assertTrue(body.toString().contains("\"color\": 16753920")
                && body.toString().contains("{\"name\": \"Player\", \"value\": \"a\", \"inline\": true}")
                && body.toString().contains("{\"name\": \"Action\", \"value\": \"WARN\", \"inline\": true}"), body.toString());
    }
}
