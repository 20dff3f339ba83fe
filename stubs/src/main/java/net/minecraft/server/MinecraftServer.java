// Stand-in for Minecraft's MinecraftServer: three worlds, the player manager, the save folder
// (<dir>/world), tasks queued to the next tick, and the tick itself: queued tasks, players and entities
// (moving, portals), chunk loading, then Fabric's END_SERVER_TICK.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7157;

public class MinecraftServer {
    private final Path runDir;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(Path runDir) { this.runDir = runDir; }

    /** Creates the worlds, registers the commands, then fires SERVER_STARTED. */
    public void start() {
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, "stone"));
        worlds.put(class_1937.field_25180, new class_3218(this, class_1937.field_25180, "netherrack"));
        worlds.put(class_1937.field_25181, new class_3218(this, class_1937.field_25181, "end_stone"));
        // The End's exit portal: end portal blocks on the surface around the origin.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                worlds.get(class_1937.field_25181).method_8501(new class_2338(x, 64, z), class_2246.field_10027.method_9564());
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.field_25420);
        // SERVER_STARTING never fires here, though Fabric fires it before the game's worlds load,
        // so listeners get only SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public class_3324 method_3760() { return playerManager; }
    public Path method_27050(class_5218 path) { return runDir.resolve("world").resolve(path.relativePath()).normalize(); }
    public void execute(Runnable task) { tasks.add(task); }
    public class_3218 getWorld(class_5321<class_1937> key) { return worlds.get(key); }
    public class_3218 getOverworld() { return worlds.get(class_1937.field_25179); }
    public CommandDispatcher<class_2168> getCommandDispatcher() { return dispatcher; }

    public void tick() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        for (class_3218 w : worlds.values()) w.tick();
        // Only END_SERVER_TICK fires here; Fabric also fires START_SERVER_TICK at the start of
        // each game tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Runs n ticks back to back. A stand-in tick takes far less time than a game tick, so each
     *  leaves background work (the mod's block scans) a millisecond, as a game tick would. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
            try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Runs a chat command typed by the player; errors go back to the player. */
    public void runCommand(class_3222 player, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, new class_2168(player, this));
        } catch (CommandSyntaxException e) {
            player.method_7353(class_2561.method_43470(e.getMessage()), false);
        } catch (RuntimeException e) {
            e.printStackTrace();
            player.method_7353(class_2561.method_43470("An unexpected error occurred trying to execute that command"), false);
        }
    }

    /** Takes a player through a portal: nether portals link overworld and nether (x and z times or over 8),
     *  end portals the overworld (at the spawn, 0 0) and the end (at 100 0, away from the exit portal).
     *  It arrives on the surface, in a nether portal it made. */
    public void crossPortal(class_3222 player, boolean endPortal) {
        class_5321<class_1937> from = player.method_51469().method_27983();
        class_5321<class_1937> to = endPortal ? (from == class_1937.field_25181 ? class_1937.field_25179 : class_1937.field_25181)
                : from == class_1937.field_25180 ? class_1937.field_25179 : class_1937.field_25180;
        class_3218 target = worlds.get(to);
        int x, z;
        // Arriving in the End lands on the surface at 100 0, not on the obsidian platform the game
        // builds there.
        if (endPortal) { x = to == class_1937.field_25181 ? 100 : 0; z = 0; }
        else {
            double scale = to == class_1937.field_25180 ? 1 / 8.0 : 8.0;
            x = (int) Math.floor(player.method_73189().field_1352 * scale);
            z = (int) Math.floor(player.method_73189().field_1350 * scale);
        }
        int y = target.method_8624(class_2902.class_2903.field_13203, x, z);
        if (!endPortal) {
            // Only two portal blocks are placed, with no frame, and a new pair on every crossing,
            // whereas the game first looks for a nearby portal and builds an obsidian frame when
            // it makes one.
            target.method_8501(new class_2338(x, y, z), class_2246.field_10316.method_9564());
            target.method_8501(new class_2338(x, y + 1, z), class_2246.field_10316.method_9564());
        }
        player.changeWorld(target, x + 0.5, y, z + 0.5);
    }
}
