package mobius.bcb;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side entry point for Baritone Carpet Bot Mod.
 *
 * Once a connected player's client mod can receive requests, requests the
 * client's schematic file list.
 */
public class BaritoneCarpetBotMod implements ModInitializer {

    public static final String MOD_ID = "baritone-carpet-bot-mod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        BotRegistry.register();
        BotCommand.register();

        // ── Networking ────────────────────────────────────────────────────
        SchematicPackets.registerTypes();
        SchematicPackets.registerServerReceiver();

        // Track the ticks since each player joined so we know when canSend becomes true.
        Map<UUID, Integer> joinTicks = new ConcurrentHashMap<>();
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            joinTicks.put(handler.field_14140.method_5667(), 0);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            joinTicks.remove(handler.field_14140.method_5667());
            // Removing both the tick entry and the cached schematics on disconnect leaves nothing
            // behind for that UUID.
            SchematicPackets.clearCache(handler.field_14140.method_5667());
        });

        // From 20 ticks after joining, check each tick whether the client mod can receive
        // requests, then request the file list. Also notify non-modded players once after 3 s.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 p : server.method_3760().method_14571()) {
                joinTicks.computeIfPresent(p.method_5667(), (uuid, t) -> {
                    if (t == 999) return 999; // file list already requested
                    boolean can = ServerPlayNetworking.canSend(p, SchematicPackets.RequestPayload.ID);
                    if (t == 20) LOGGER.info("[BCB] t=20 canSend={} for {}", can, p.method_5477().getString());
                    // The request goes out on the first tick with t >= 20 where canSend is true.
                    // The counter stops at 200, but canSend is still checked every tick after
                    // that, so a client that becomes able later still gets one request.
                    if (t >= 20 && can) {
                        // The player's cache is cleared first, so the new listing starts from an
                        // empty cache.
                        SchematicPackets.clearCache(uuid);
                        SchematicPackets.requestFileList(p);
                        return 999; // done — stop scanning
                    }
                    // Notify non-modded player once (t == 60, 3 s) if they don't have the mod
                    if (t == 60 && !can) {
                        p.method_7353(
                            class_2561.method_43470(
                                "§a[BCB] §7This server has Baritone Carpet Bot installed. " +
                                "Install the BCB client mod to use /bot build with your schematics."
                            ), false);
                    }
                    return t < 200 ? t + 1 : 200; // stop growing at 200
                });
            }
        });

        // ── Portal registration ───────────────────────────────────────────
        // Initialise the portal registry on server start
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            PortalRegistry.init(server);
        });
        // Register nether/end portal blocks found in each chunk as it loads
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            scanChunkForPortals(world, chunk);
        });

        LOGGER.info("BCB initialised");
    }

    private static void scanChunkForPortals(class_3218 world, class_2818 chunk) {
        class_2826[] sections = chunk.method_12006();
        int minY = world.method_31607(); // bottom Y of the world
        int baseX = chunk.method_12004().method_8326();
        int baseZ = chunk.method_12004().method_8328();

        for (int si = 0; si < sections.length; si++) {
            class_2826 sec = sections[si];
            // Sections that are null or skipped by method_38292 are never read.
            if (sec == null || sec.method_38292()) continue; // skip empty sections

            // Quick pre-check: does this section contain any portal blocks?
            boolean hasNether = false;
            boolean hasEnd = false;
            // First pass: this stops as soon as both kinds have been seen. Otherwise it reads all
            // 4096 states. Sections with neither kind skip the second pass.
            outer:
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                class_2248 b = sec.method_12254(x, y, z).method_26204();
                if (b == class_2246.field_10316) hasNether = true;
                else if (b == class_2246.field_10027) hasEnd = true;
                if (hasNether && hasEnd) break outer;
            }
            if (!hasNether && !hasEnd) continue;

            // Sections are indexed upward from the world's bottom Y. For example, with minY -64
            // and si 5, baseY is -64 + 80 = 16.
            int baseY = minY + si * 16;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                class_2248 b = sec.method_12254(x, y, z).method_26204();
                if      (b == class_2246.field_10316) PortalRegistry.registerNetherPortal(new class_2338(baseX + x, baseY + y, baseZ + z));
                else if (b == class_2246.field_10027) PortalRegistry.registerEndPortal(new class_2338(baseX + x, baseY + y, baseZ + z));
            }
        }
    }
}
