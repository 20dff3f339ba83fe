/*
 * Keeps two lists of portal coordinates in static fields, one for each portal kind, and mirrors
 * them to an NBT file in the server's world data. init must run first: it stores the server and
 * reloads both lists from disk. Until then dataPath is null and save does nothing. Each register
 * call rejects a position within DEDUP_RADIUS of a known one and rewrites the whole file on every
 * accepted addition. Lookups scan each list linearly, and two helpers convert coordinates between
 * the eighth-scale and full-scale systems.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Stores discovered nether and end portal positions and computes
 * the nearest known portal to any location.  Persisted per-world in
 * {@code <world>/data/bcb/portals.nbt}.
 */
public class PortalRegistry {

    /**
     * This is a per-axis tolerance and is inclusive: a candidate 8 away on every axis counts as a
     * duplicate, while 9 on any one axis does not.
     */
    private static final int DEDUP_RADIUS = 8;

    /**
     * Static state shared by the whole process; load clears and refills it on every init.
     */
    private static final List<class_2338> netherPortals = new ArrayList<>();
    private static final List<class_2338> endPortals = new ArrayList<>();
    private static MinecraftServer server = null;

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public static void init(MinecraftServer s) {
        server = s;
        load();
    }

    public static void registerNetherPortal(class_2338 pos) {
        if (!isDuplicate(netherPortals, pos)) {
            netherPortals.add(pos);
            // Every accepted addition is written to disk at once, so the file always matches the
            // list after a successful save.
            save();
        }
    }

    public static void registerEndPortal(class_2338 pos) {
        if (!isDuplicate(endPortals, pos)) {
            endPortals.add(pos);
            save();
        }
    }

    // ── Lookup ─────────────────────────────────────────────────────────────

    public static class_2338 nearestNetherPortal(class_2338 from) {
        // Returns null when no portal of that kind is known.
        return nearest(netherPortals, from);
    }

    public static class_2338 nearestEndPortal(class_2338 from) {
        return nearest(endPortals, from);
    }

    /**
     * Returns the live list itself, so adding to it directly bypasses deduplication and saving.
     */
    public static List<class_2338> getNetherPortals() {
        return netherPortals;
    }

    public static List<class_2338> getEndPortals() {
        return endPortals;
    }

    // ── Dimension coordinate conversion ───────────────────────────────────

    /** Convert Overworld (x,z) to corresponding Nether eighth-scale position. */
    public static class_2338 overworldToNether(class_2338 pos) {
        // floorDiv rounds toward negative infinity: x = -9 gives -2, not -1. y is unchanged.
        return new class_2338(Math.floorDiv(pos.method_10263(), 8), pos.method_10264(), Math.floorDiv(pos.method_10260(), 8));
    }

    /** Convert Nether position to corresponding Overworld full-size position. */
    public static class_2338 netherToOverworld(class_2338 pos) {
        // This is the inverse only up to rounding: x = 13 maps to 1 in the other direction and
        // back to 8 here.
        return new class_2338(pos.method_10263() * 8, pos.method_10264(), pos.method_10260() * 8);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static boolean isDuplicate(List<class_2338> list, class_2338 pos) {
        for (class_2338 p : list) {
            // The test is a box around each known portal, not a sphere.
            if (Math.abs(p.method_10263() - pos.method_10263()) <= DEDUP_RADIUS
                    && Math.abs(p.method_10264() - pos.method_10264()) <= DEDUP_RADIUS
                    && Math.abs(p.method_10260() - pos.method_10260()) <= DEDUP_RADIUS) {
                return true;
            }
        }
        return false;
    }

    private static class_2338 nearest(List<class_2338> list, class_2338 from) {
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_2338 p : list) {
            // Because the comparison is strict, the first of several equally near portals wins.
            double d = from.method_10262(p);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    // ── Persistence ────────────────────────────────────────────────────────

    private static Path dataPath() {
        if (server == null) {
            return null;
        }
        return server.method_27050(class_5218.field_24188).resolve("data").resolve("bcb").resolve("portals.nbt");
    }

    public static void save() {
        Path path = dataPath();
        if (path == null) {
            return;
        }
        try {
            // Creates the data/bcb directories on first save; the file is then overwritten as a
            // whole.
            Files.createDirectories(path.getParent());
            class_2487 root = new class_2487();
            root.method_10566("nether", posList(netherPortals));
            root.method_10566("end", posList(endPortals));
            class_2507.method_10630(root, path);
        } catch (IOException e) {
            // Failures are only logged, and the in-memory lists keep the new entry.
            BaritoneCarpetBotMod.LOGGER.warn("[BCB] Failed to save portals: " + e.getMessage());
        }
    }

    private static void load() {
        // Clearing first means an init for another server does not keep the previous world's
        // portals; a missing file leaves both lists empty.
        netherPortals.clear();
        endPortals.clear();
        Path path = dataPath();
        if (path == null || !Files.exists(path)) {
            return;
        }
        try {
            class_2487 root = class_2507.method_10633(path);
            if (root == null) {
                return;
            }
            root.method_10554("nether").ifPresent(l -> readPosList(l, netherPortals));
            root.method_10554("end").ifPresent(l -> readPosList(l, endPortals));
            BaritoneCarpetBotMod.LOGGER.info(
                    "[BCB] Loaded " + netherPortals.size() + " nether / " + endPortals.size() + " end portals");
        } catch (IOException e) {
            BaritoneCarpetBotMod.LOGGER.warn("[BCB] Failed to load portals: " + e.getMessage());
        }
    }

    private static class_2499 posList(List<class_2338> list) {
        class_2499 nbt = new class_2499();
        for (class_2338 p : list) {
            class_2487 c = new class_2487();
            c.method_10569("x", p.method_10263());
            c.method_10569("y", p.method_10264());
            c.method_10569("z", p.method_10260());
            nbt.add(c);
        }
        return nbt;
    }

    private static void readPosList(class_2499 nbt, List<class_2338> out) {
        if (nbt == null) {
            return;
        }
        for (int i = 0; i < nbt.size(); i++) {
            // List entries that are not compounds, or that lack any of x, y or z, are skipped
            // rather than failing the load.
            Optional<class_2487> cOpt = nbt.method_10602(i);
            if (!cOpt.isPresent()) {
                continue;
            }
            class_2487 c = cOpt.get();
            Optional<Integer> ox = c.method_10550("x");
            Optional<Integer> oy = c.method_10550("y");
            Optional<Integer> oz = c.method_10550("z");
            if (ox.isPresent() && oy.isPresent() && oz.isPresent()) {
                out.add(new class_2338(ox.get(), oy.get(), oz.get()));
            }
        }
    }
}
