// Stand-in for the game's server launcher with Fabric Loader: starts the stand-in server in a folder
// (default run/), loads the mod's entrypoints named in fabric.mod.json, connects one player, "Player"
// (with the client mod and its game folder, unless --no-client-mod), ticks 20 times a second and runs
// each line read from standard input as that player's chat command. Chat goes to standard output.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1548;
import net.minecraft.class_1642;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class Main {
    private static final String EOF = "\u0000eof";

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        boolean clientMod = true;
        for (String a : args) {
            if (a.equals("--no-client-mod")) clientMod = false;
            else dir = Path.of(a);
        }
        MinecraftServer server = start(dir, clientMod, System.out::println);
        class_3222 player = server.method_3760().method_14566("Player");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add(EOF);
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            String line = lines.poll();
            if (line != null && (line.equals(EOF) || !handle(server, player, line.trim()))) break;
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        for (class_3222 p : server.method_3760().method_14571().toArray(new class_3222[0])) server.method_3760().remove(p);
        System.exit(0);
    }

    /** Starts a server in dir with the mod's entrypoints loaded, and connects the player "Player". */
    public static MinecraftServer start(Path dir, boolean clientMod, Consumer<String> chat) throws IOException, ReflectiveOperationException {
        MinecraftServer server = new MinecraftServer(dir);
        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement e : entrypoints.getAsJsonArray("main"))
            ((ModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        if (clientMod) for (JsonElement e : entrypoints.getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        server.start();

        class_3218 overworld = server.getOverworld();
        class_3222 player = new class_3222(server, overworld, "Player");
        player.method_5814(0.5, overworld.method_8624(class_2902.class_2903.field_13203, 0, 0), 0.5);
        player.chat = chat;
        if (clientMod) {
            Files.createDirectories(dir.resolve("schematics"));
            player.client = new class_310(dir.toFile(), player);
            ClientPlayNetworking.client = player.client;
        }
        server.method_3760().connect(player);
        return server;
    }

    /** Runs a host command or hands the line to the command dispatcher; false for /stop. */
    public static boolean handle(MinecraftServer server, class_3222 player, String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "/stop" -> { return false; }
                case "/tick" -> {
                    if (w.length != 3 || !w[1].equals("sprint")) throw new IllegalArgumentException("Usage: /tick sprint <ticks>");
                    server.tick(Integer.parseInt(w[2]));
                    reply(player, "Sprinted " + w[2] + " ticks");
                }
                case "/give" -> {
                    class_3222 target = server.method_3760().method_14566(w[1]);
                    class_1792 item = class_7923.field_41178.get(w[2]);
                    if (target == null || item == null) throw new IllegalArgumentException("Unknown player or item");
                    int count = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                    target.method_31548().method_7394(new class_1799(item, count));
                    reply(player, "Gave " + count + " " + w[2] + " to " + w[1]);
                }
                case "/setblock" -> {
                    class_2248 block = class_7923.field_41175.get(w[4]);
                    if (block == null) throw new IllegalArgumentException("Unknown block " + w[4]);
                    player.method_51469().method_8501(new class_2338(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), block.method_9564());
                    reply(player, "Changed the block at " + w[1] + ", " + w[2] + ", " + w[3]);
                }
                case "/summon" -> {
                    class_3218 world = player.method_51469();
                    class_1297 mob = switch (w[1]) {
                        case "zombie" -> new class_1642(world);
                        case "creeper" -> new class_1548(world);
                        default -> throw new IllegalArgumentException("Unknown entity " + w[1]);
                    };
                    mob.method_5814(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    world.method_8649(mob);
                    reply(player, "Summoned new " + w[1]);
                }
                default -> server.runCommand(player, line);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            reply(player, "Invalid command: " + line);
        } catch (IllegalArgumentException e) {
            reply(player, e.getMessage());
        }
        return true;
    }

    private static void reply(class_3222 player, String text) { player.method_7353(class_2561.method_43470(text), false); }
}
