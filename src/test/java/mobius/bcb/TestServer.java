/*
 * Starts one server per test JVM in a static initializer and gives tests helpers over it: typing
 * commands as Player, ticking until a condition holds, spawning and placing bots, setting and
 * reading blocks, making item stacks, writing litematic files and counting items. The helpers
 * advance SERVER by calling tick directly, so tests stay in step with the world they change.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in server, started once per test JVM by the console's launcher (the mod's entrypoints
 * from fabric.mod.json), with "Player" connected with the client mod. Each test class runs in its
 * own JVM; tests in one class share the server, so each uses its own bot names and places.
 */
public final class TestServer {
    public static final Path DIR;
    public static final MinecraftServer SERVER;
    public static final class_3222 PLAYER;
    /** The chat Player has seen. */
    public static final List<String> CHAT = new CopyOnWriteArrayList<>();

    static {
        try {
            DIR = Files.createTempDirectory("bcb-test");
            // Every chat line for Player goes into CHAT through this callback.
            SERVER = Main.start(DIR, true, CHAT::add);
        } catch (Exception e) {
            // A checked exception from the static initializer is wrapped here; any later use of
            // TestServer in the same JVM then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        // Found by name, so Player must be connected by the time start returns.
        PLAYER = SERVER.method_3760().method_14566("Player");
    }

    private TestServer() {}

    /** Runs a line as Player typed it on the console. */
    public static void type(String line) { Main.handle(SERVER, PLAYER, line); }

    /** Ticks until the condition holds, at most maxTicks; whether it held. */
    public static boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        // The condition is checked before every tick, so one that already holds costs no tick.
        // With maxTicks 5 at most five ticks run, and the last check also sees the state after the
        // final tick.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) SERVER.tick(1);
        return condition.getAsBoolean();
    }

    /**
     * Searches all chat since start, so lines from earlier tests in the same JVM also match.
     */
    public static boolean said(String text) { return CHAT.stream().anyMatch(m -> m.contains(text)); }

    /** Spawns a bot with /bot spawn and puts it, once registered, at the given feet position. */
    public static EntityPlayerMPFake bot(String name, double x, double y, double z) {
        type("/bot spawn " + name);
        // Up to 60 ticks for the spawn command to register the bot.
        if (!tickUntil(() -> BotRegistry.isReady(name), 60)) throw new AssertionError("bot " + name + " not ready");
        EntityPlayerMPFake fake = BotRegistry.get(name).getPlayer();
        fake.method_5814(x, y, z);
        SERVER.tick(1);
        return fake;
    }

    public static class_3218 world() { return SERVER.getOverworld(); }

    public static String blockAt(int x, int y, int z) { return world().method_8320(new class_2338(x, y, z)).method_26204().toString(); }

    public static void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        // Corners may come in any order; the box is inclusive, so equal corners set one block.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    world().method_8501(new class_2338(x, y, z), class_7923.field_41175.get(block).method_9564());
    }

    public static class_1799 stack(String item, int count) { return new class_1799(class_7923.field_41178.get(item), count); }

    /** Writes a one-region gzip .litematic: palette ids, 2 bits per entry, index (y * sizeZ + z) * sizeX + x. */
    public static void writeLitematic(Path file, int sizeX, int sizeY, int sizeZ, List<String> palette, long[] states) throws IOException {
        ListBinaryTag.Builder<BinaryTag> names = ListBinaryTag.builder();
        palette.forEach(id -> names.add(CompoundBinaryTag.builder().putString("Name", id).build()));
        CompoundBinaryTag region = CompoundBinaryTag.builder().put("Position", CompoundBinaryTag.empty())
            .put("Size", CompoundBinaryTag.builder().putInt("x", sizeX).putInt("y", sizeY).putInt("z", sizeZ).build())
            .put("BlockStatePalette", names.build()).putLongArray("BlockStates", states).build();
        // The states array is written as given; nothing checks its length against the size.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Regions", CompoundBinaryTag.builder().put("r", region).build()).build(),
            file, BinaryTagIO.Compression.GZIP);
    }

    /** How many of the item the player carries in slots 0-40. */
    public static int count(class_3222 p, String item) {
        int n = 0;
        // Every slot the inventory reports is checked, and the counts of matching stacks are
        // summed.
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (p.method_31548().method_5438(i).method_31574(class_7923.field_41178.get(item))) n += p.method_31548().method_5438(i).method_7947();
        return n;
    }
}
