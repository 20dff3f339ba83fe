/*
 * Starts a second server in its own temporary folder, passing false to Main.start where TestServer
 * passes true. Before that it writes a portals.nbt listing one nether portal. The tests then check
 * that the file is read at start and that the hint to install the client mod is sent just once.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A server whose player has no client mod, started in a folder with portals saved by an earlier run. */
class NoClientModTest {
    static final List<String> chat = new CopyOnWriteArrayList<>();
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("bcb-noclient");
        // The same world/data/bcb path the registry saves its portals to.
        Path portals = dir.resolve("world/data/bcb/portals.nbt");
        Files.createDirectories(portals.getParent());
        class_2487 pos = new class_2487();
        pos.method_10569("x", 5);
        pos.method_10569("y", 64);
        pos.method_10569("z", -3);
        class_2499 nether = new class_2499();
        nether.add(pos);
        class_2487 root = new class_2487();
        root.method_10566("nether", nether);
        class_2507.method_10630(root, portals);
        server = Main.start(dir, false, chat::add);
    }

    @Test
    void savedPortalsAreLoadedAtServerStart() {
        assertEquals(List.of(new class_2338(5, 64, -3)), PortalRegistry.getNetherPortals());
    }

    @Test
    void aPlayerWithoutTheClientModIsToldOnceToInstallIt() {
        // Two hundred ticks give the hint many chances to repeat; a count of exactly 1 shows it is
        // sent once.
        server.tick(200);
        assertEquals(1, chat.stream().filter(m -> m.contains("Install the BCB client mod to use /bot build")).count(), chat.toString());
    }
}
