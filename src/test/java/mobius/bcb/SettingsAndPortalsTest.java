/*
 * Writes BotSettings files straight into the world's data/bcb folder to check how missing and
 * malformed keys load. It then uses PortalRegistry's static methods to check merging of close
 * portals, nearest lookups, nether coordinate scaling and a reload with no portal file.
 */
package mobius.bcb;

import static mobius.bcb.PortalRegistry.*;
import static mobius.bcb.TestServer.SERVER;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_5218;
import org.junit.jupiter.api.Test;

class SettingsAndPortalsTest {
    private static BotSettings load(String name, class_2487 nbt) throws IOException {
        Path dir = SERVER.method_27050(class_5218.field_24188).resolve("data").resolve("bcb");
        Files.createDirectories(dir);
        class_2507.method_10630(nbt, dir.resolve(name + ".nbt"));
        return new BotSettings(name, SERVER);
    }

    @Test
    void missingKeysKeepDefaults() throws IOException {
        class_2487 nbt = new class_2487();
        nbt.method_10556("allowMace", true);
        // X and Y without Z: the position stays null while the radius still loads.
        nbt.method_10569("mineStoragePosX", 1);
        nbt.method_10569("mineStoragePosY", 2);
        nbt.method_10569("mineStorageRadius", 5);
        BotSettings s = load("Partial", nbt);
        assertTrue(s.allowMace);
        assertFalse(s.allowElytra);
        assertNull(s.ownerUuid);
        assertNull(s.mineStoragePos);
        assertEquals(5, s.mineStorageRadius);
    }

    @Test
    void malformedOwnerStopsLoading() throws IOException {
        class_2487 nbt = new class_2487();
        // allowElytra, though set true, stays false: the unparseable owner ends loading.
        nbt.method_10582("owner", "not-a-uuid");
        nbt.method_10556("allowElytra", true);
        BotSettings s = load("BadOwner", nbt);
        assertNull(s.ownerUuid);
        assertFalse(s.allowElytra);
    }

    @Test
    void portalsWithin8OnEachAxisAreOneAndTheNearestWins() {
        registerNetherPortal(new class_2338(100, 64, 100));
        // This one differs from the first by exactly 8 on every axis and merges into it; the next
        // differs by 9 in x and stays separate.
        registerNetherPortal(new class_2338(108, 56, 92));
        registerNetherPortal(new class_2338(109, 64, 100));
        assertEquals(List.of(new class_2338(100, 64, 100), new class_2338(109, 64, 100)), getNetherPortals());
        // From x 106 the portal at 109 is 3 away and the one at 100 is 6 away.
        assertEquals(new class_2338(109, 64, 100), nearestNetherPortal(new class_2338(106, 64, 100)));
        assertNull(nearestEndPortal(new class_2338(100, 64, 100)));
    }

    @Test
    void netherCoordinatesFloorNegatives() {
        // Dividing by 8 floors: -9 gives -2, not -1, and 15 gives 1. Going back to the overworld
        // multiplies by 8, and y is unchanged.
        assertEquals(new class_2338(-2, 70, 1), overworldToNether(new class_2338(-9, 70, 15)));
        assertEquals(new class_2338(-16, 70, 8), netherToOverworld(new class_2338(-2, 70, 1)));
    }

    @Test
    void aWorldWithoutAPortalFileStartsWithNone() throws IOException {
        registerNetherPortal(new class_2338(500, 64, 500));
        // With the file gone, init reloads an empty list, dropping every portal registered
        // earlier.
        Files.delete(SERVER.method_27050(class_5218.field_24188).resolve("data").resolve("bcb").resolve("portals.nbt"));
        init(SERVER);
        assertEquals(List.of(), getNetherPortals());
    }
}
