/*
 * Tracks bots by name in two stages: spawn asks the library to create a fake player and parks the
 * name in pending, and the per-tick handler moves it into bots once a fake player with that name
 * is found, or gives up when retries run out. The same handler then drops dead bots, re-points
 * controllers whose player object changed, and ticks each one; register must be called for any of
 * this to run.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Manages bot lifecycles.
 *
 * Bots are spawned via {@link EntityPlayerMPFake#createFake} and registered
 * once the fake player shows up in the player list (retried for up to 40 ticks).
 */
public class BotRegistry {

    /**
     * A name is in at most one of this map and pending, since spawn refuses names in either and
     * promotion removes the pending entry.
     */
    private static final Map<String, BotController> bots = new HashMap<>();
    private static final Map<String, PendingSpawn>  pending = new HashMap<>();

    private record PendingSpawn(String name, int retriesLeft, UUID ownerUuid) {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BotRegistry::onServerTick);
    }

    /**
     * Pending spawns are handled first, so a bot promoted on this tick is also ticked in the same
     * pass.
     */
    private static void onServerTick(MinecraftServer server) {
        // Drive pending spawns
        pending.entrySet().removeIf(entry -> {
            String name = entry.getKey();
            PendingSpawn ps = entry.getValue();
            class_3222 sp = server.method_3760().method_14566(name);
            if (sp instanceof EntityPlayerMPFake fake) {
                BotSettings settings = new BotSettings(name, server);
                if (ps.ownerUuid() != null) settings.setOwner(ps.ownerUuid());
                bots.put(name, new BotController(fake, settings));
                server.method_3760().method_14571().forEach(p ->
                    p.method_7353(class_2561.method_43470("[BCB] Bot '" + name + "' ready"), false)
                );
                return true;
            }
            // Starting from 40 the entry is checked 41 times: 40 misses count it down to 0 and the
            // next miss tells every online player it failed and drops it.
            if (ps.retriesLeft() <= 0) {
                server.method_3760().method_14571().forEach(p ->
                    p.method_7353(class_2561.method_43470("[BCB] Failed to register bot '" + name + "'"), false)
                );
                return true;
            }
            // re-store with decremented retries
            entry.setValue(new PendingSpawn(name, ps.retriesLeft() - 1, ps.ownerUuid()));
            return false;
        });

        // Tick registered bots
        bots.entrySet().removeIf(e -> !e.getValue().isAlive());
        for (var entry : bots.entrySet()) {
            BotController bot = entry.getValue();
            // Refresh stale reference if player object may have been replaced
            class_3222 sp = server.method_3760().method_14566(entry.getKey());
            // The name is looked up again each tick; if a different fake player object now holds
            // it, the controller gets the new one before ticking.
            if (sp instanceof EntityPlayerMPFake fake && fake != bot.getPlayer()) {
                bot.updatePlayer(fake);
            }
            bot.tick(server);
        }
    }

    public static void spawn(String name, class_3218 world, class_243 pos, double yaw, double pitch, UUID ownerUuid) {
        // A repeated name, whether pending or ready, is ignored silently.
        if (bots.containsKey(name) || pending.containsKey(name)) return;
        EntityPlayerMPFake.createFake(
            name, world.method_8503(), pos, yaw, pitch, world.method_27983(), class_1934.field_9215, false
        );
        // Registered on a later tick, once the ServerPlayer has joined the world
        pending.put(name, new PendingSpawn(name, 40, ownerUuid)); // ~2 s timeout
    }

    public static void kill(String name) {
        pending.remove(name);
        BotController bot = bots.remove(name);
        // A still-pending name is only forgotten here, so its fake player is never registered
        // later.
        if (bot != null) {
            bot.cancel();
            EntityPlayerMPFake fake = bot.getPlayer();
            fake.method_5768(fake.method_51469());
        }
    }

    public static BotController get(String name) { return bots.get(name); }
    /**
     * has counts pending spawns too, while isReady counts only promoted bots.
     */
    public static boolean  has(String name) { return bots.containsKey(name) || pending.containsKey(name); }
    public static boolean  isReady(String name) { return bots.containsKey(name); }
    public static Map<String, BotController> getAll() { return Collections.unmodifiableMap(bots); }
}
