/*
 * Checks what the mod sets up on the shared TestServer: a join-time request for Player's schematic
 * list, a client upload on demand, and portals registered once their chunk loads and written to
 * the world's portals.nbt. Results arrive over later server ticks, so the tests poll with
 * tickUntil.
 */
package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_5218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What onInitialize and the client entrypoint wire up: schematic sync and portal discovery. */
class ModWiringTest {

    @BeforeAll
    static void putSchematicsInPlayersFolder() throws Exception {
        // Only file names and contents matter; the upload test compares tower's three bytes
        // exactly.
        Files.write(DIR.resolve("schematics").resolve("castle.litematic"), new byte[]{1});
        Files.write(DIR.resolve("schematics").resolve("tower.litematic"), new byte[]{7, 8, 9});
    }

    @Test
    void theSchematicListOfAJoinedPlayerWithTheClientModIsRequested() {
        assertTrue(tickUntil(() -> SchematicPackets.getCachedFiles(PLAYER).contains("castle.litematic"), 40));
        assertTrue(SchematicPackets.getCachedFiles(PLAYER).contains("tower.litematic"));
    }

    @Test
    void theClientUploadsTheRequestedFile() {
        AtomicReference<String> name = new AtomicReference<>();
        AtomicReference<byte[]> bytes = new AtomicReference<>();
        SchematicPackets.requestFromClient(PLAYER, "tower", (n, b) -> { name.set(n); bytes.set(b); });
        assertTrue(tickUntil(() -> bytes.get() != null, 5));
        assertEquals("tower.litematic", name.get());
        assertArrayEquals(new byte[]{7, 8, 9}, bytes.get());
    }

    @Test
    void portalsAreRegisteredAsTheirChunksLoadAndSaved() throws Exception {
        // Placing portal blocks registers nothing, as the assertNull shows; the portals are only
        // found once a bot spawns nearby.
        fill(40000, 64, 0, 40000, 65, 0, "nether_portal");
        fill(40010, 63, 0, 40010, 63, 0, "end_portal");
        assertNull(PortalRegistry.nearestNetherPortal(new class_2338(40000, 64, 0)));
        bot("Scout", 40004.5, 64, 0.5);
        // The query point lies six blocks above; the stored position is the portal column's lowest
        // block.
        assertEquals(new class_2338(40000, 64, 0), PortalRegistry.nearestNetherPortal(new class_2338(40000, 70, 0)));
        assertEquals(new class_2338(40010, 63, 0), PortalRegistry.nearestEndPortal(new class_2338(40000, 70, 0)));
        // The file already holds the portal, though this test makes no save call.
        class_2487 saved = class_2507.method_10633(SERVER.method_27050(class_5218.field_24188).resolve("data/bcb/portals.nbt"));
        class_2487 first = saved.method_10554("nether").orElseThrow().method_10602(0).orElseThrow();
        assertEquals(40000, first.method_10550("x").orElseThrow());
    }
}
