// Stand-in for Minecraft's ServerWorld (intermediary class_3218): one dimension of flat terrain (bedrock
// at -64, its fill block up to 59, then overworld dirt and grass up to 63), made of chunks of 24
// sections. Chunks within 8 chunks of a player are loaded, each load firing CHUNK_LOAD; the others are
// kept but unloaded. Holds the entities and ticks them.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    public static final int MIN_Y = -64, HEIGHT = 384, VIEW_DISTANCE = 8;

    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final class_2680[] terrain = new class_2680[HEIGHT];
    final Map<Long, class_2818> chunks = new HashMap<>();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_8109 damageSources = new class_8109();
    private final List<class_1297> entities = new ArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key, String fill) {
        this.server = server;
        this.key = key;
        boolean overworld = key == field_25179;
        for (int i = 0; i < HEIGHT; i++) {
            int y = MIN_Y + i;
            String id = y == MIN_Y ? "bedrock" : y > 63 ? "air" : !overworld || y < 60 ? fill : y < 63 ? "dirt" : "grass_block";
            terrain[i] = class_7923.field_41175.get(id).method_9564();
        }
    }

    static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    /** The chunk at the given chunk coordinates, generated when first needed. */
    class_2818 chunk(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> {
            class_2826[] sections = new class_2826[HEIGHT / 16];
            for (int s = 0; s < sections.length; s++) {
                class_2680[] layers = new class_2680[16];
                System.arraycopy(terrain, s * 16, layers, 0, 16);
                sections[s] = new class_2826(layers);
            }
            return new class_2818(new class_1923(cx, cz), sections);
        });
    }

    public MinecraftServer method_8503() { return server; }
    public class_5321<class_1937> method_27983() { return key; }
    public class_8109 method_48963() { return damageSources; }
    public class_3215 method_14178() { return chunkManager; }
    public int method_31607() { return MIN_Y; }
    public int method_31605() { return HEIGHT; }

    @Override public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264() - MIN_Y;
        // A position out of range gives plain air here, where Minecraft gives void air.
        if (y < 0 || y >= HEIGHT) return class_2246.field_10124.method_9564();
        return chunk(pos.method_10263() >> 4, pos.method_10260() >> 4).method_12006()[y >> 4]
                .method_12254(pos.method_10263() & 15, y & 15, pos.method_10260() & 15);
    }

    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).getFluidState(); }

    public class_2586 method_8321(class_2338 pos) { return chunk(pos.method_10263() >> 4, pos.method_10260() >> 4).blockEntities.get(pos); }

    /** Sets a block; container blocks get a fresh 27-slot block entity. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        int y = pos.method_10264() - MIN_Y;
        if (y < 0 || y >= HEIGHT) return false;
        class_2818 c = chunk(pos.method_10263() >> 4, pos.method_10260() >> 4);
        c.method_12006()[y >> 4].set(pos.method_10263() & 15, y & 15, pos.method_10260() & 15, state);
        c.blockEntities.remove(pos);
        if (state.method_26204().isContainer()) c.blockEntities.put(pos, new class_2595(pos));
        // This gives true for any in-range position even when the state is unchanged, where
        // Minecraft gives false. No neighbour updates or block callbacks run, and any block entity
        // there is replaced.
        return true;
    }

    /** One above the highest block that blocks motion or holds fluid. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored, and each call scans the column from the top.
        for (int y = MIN_Y + HEIGHT - 1; y >= MIN_Y; y--) {
            class_2680 s = method_8320(new class_2338(x, y, z));
            if (s.method_51367() || !s.getFluidState().method_15769()) return y + 1;
        }
        return MIN_Y;
    }

    /** Samples the segment every 0.05 blocks; the first point inside a collision box is the hit. */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 d = ctx.end.method_1020(ctx.start);
        int steps = Math.max(1, (int) Math.ceil(d.length() / 0.05));
        class_243 prev = ctx.start;
        for (int i = 0; i <= steps; i++) {
            class_243 p = ctx.start.method_1019(d.method_1021((double) i / steps));
            class_2338 bp = class_2338.ofFloored(p.field_1352, p.field_1351, p.field_1350);
            class_265 shape = method_8320(bp).method_26220(this, bp);
            if (!shape.method_1110()) {
                class_238 b = shape.box.offset(bp.method_10263(), bp.method_10264(), bp.method_10260());
                if (b.contains(p.field_1352, p.field_1351, p.field_1350)) {
                    class_2350 side = prev.field_1351 >= b.maxY ? class_2350.field_11036 : prev.field_1351 < b.minY ? class_2350.field_11033
                            : prev.field_1352 < b.minX ? class_2350.field_11039 : prev.field_1352 >= b.maxX ? class_2350.field_11034
                            : prev.field_1350 < b.minZ ? class_2350.field_11043 : class_2350.field_11035;
                    // The hit position is the first sample inside the box, not the exact surface
                    // crossing Minecraft computes, and only the context's start and end are read.
                    return new class_3965(p, side, bp, false);
                }
            }
            prev = p;
        }
        return class_3965.missed(class_2338.ofFloored(ctx.end.field_1352, ctx.end.field_1351, ctx.end.field_1350));
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities)
            if (type.isInstance(e) && e.method_5829().method_994(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            T t = filter.method_31796(e);
            if (t != null && e.method_5829().method_994(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    /**
     * This always adds the entity and gives true, whereas Minecraft refuses an entity whose UUID
     * is already present.
     */
    public boolean method_8649(class_1297 e) { entities.add(e); return true; }
    void removeEntity(class_1297 e) { entities.remove(e); }

    public List<class_3222> getPlayers() {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_3222 p) out.add(p);
        return out;
    }

    /** Moves every entity, drops removed ones, then loads the chunks near players and unloads the rest. */
    public void tick() {
        for (class_1297 e : new ArrayList<>(entities)) if (e.world == this && !e.method_31481()) e.tick();
        entities.removeIf(class_1297::method_31481);
        Set<Long> wanted = new HashSet<>();
        for (class_3222 p : getPlayers()) {
            int pcx = p.method_24515().method_10263() >> 4, pcz = p.method_24515().method_10260() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) wanted.add(key(pcx + dx, pcz + dz));
        }
        // A chunk leaves the loaded set on the first tick that no player is in range, and no
        // CHUNK_UNLOAD event fires.
        for (class_2818 c : chunks.values()) if (c.loaded && !wanted.contains(key(c.method_12004().x(), c.method_12004().z()))) c.loaded = false;
        for (long k : wanted) {
            class_2818 c = chunk((int) (k >> 32), (int) k);
            if (!c.loaded) {
                c.loaded = true;
                ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, c);
            }
        }
    }
}
