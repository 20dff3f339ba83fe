/*
 * Tests the schematic packets on the shared server: a listing too long for one payload, a request
 * that leaves the schematics folder, and codec round trips for every payload type. fetch asks
 * Player's client for a file and ticks until the answer arrives. trip encodes and decodes through
 * a single buffer.
 */
package mobius.bcb;

import static mobius.bcb.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mobius.bcb.SchematicPackets.ListRequestPayload;
import mobius.bcb.SchematicPackets.ListResponsePayload;
import mobius.bcb.SchematicPackets.RequestPayload;
import mobius.bcb.SchematicPackets.UploadPayload;
import net.minecraft.class_2540;
import net.minecraft.class_9139;
import org.junit.jupiter.api.Test;

class SchematicPacketsTest {
    private static byte[] fetch(String name) {
        AtomicReference<byte[]> got = new AtomicReference<>();
        SchematicPackets.requestFromClient(PLAYER, name, (n, b) -> got.set(b));
        assertTrue(tickUntil(() -> got.get() != null, 5));
        return got.get();
    }

    private static <T> T trip(class_9139<class_2540, T> codec, T payload) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, payload);
        T out = codec.decode(buf);
        // Nothing left unread shows decode consumes exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        return out;
    }

    @Test
    void longListingArrivesInSeveralPayloadsAndFillsTheCache() throws IOException {
        Path dir = DIR.resolve("schematics");
        List<String> names = new ArrayList<>();
        // Names s1000 to s1119 keep their numeric order as strings, so creation order and string
        // order agree.
        for (int i = 0; i < 120; i++) {
            names.add("s" + (1000 + i) + ".litematic");
            Files.write(dir.resolve(names.get(i)), new byte[0]);
        }
        // Left out of the expected list: only .litematic files are listed, and the exact match
        // also needs no other such file in the folder.
        Files.write(dir.resolve("notes.txt"), new byte[0]);
        // Clears the player's cache so only this request fills it.
        SchematicPackets.clearCache(PLAYER.method_5667());
        SchematicPackets.requestFileList(PLAYER);
        SERVER.tick(3);
        assertEquals(names, SchematicPackets.getCachedFiles(PLAYER));
    }

    @Test
    void aFileOutsideTheSchematicsFolderIsAnsweredWithNoBytes() throws IOException {
        Files.write(DIR.resolve("secret.litematic"), new byte[] {9});
        // The file exists one level up, yet the answer is empty instead of its single byte.
        assertArrayEquals(new byte[0], fetch("../secret"));
    }

    @Test
    void codecsRoundTrip() {
        assertEquals(new RequestPayload("sub/a"), trip(RequestPayload.CODEC, new RequestPayload("sub/a")));
        UploadPayload up = trip(UploadPayload.CODEC, new UploadPayload("a.litematic", new byte[] {0, -1, 7}));
        assertEquals("a.litematic", up.filename());
        assertArrayEquals(new byte[] {0, -1, 7}, up.bytes());
        assertEquals(new ListRequestPayload(), trip(ListRequestPayload.CODEC, new ListRequestPayload()));
        // A non-ASCII letter and a space test the string encoding.
        List<String> names = List.of("a.litematic", "Häus b.litematic");
        assertEquals(names, trip(ListResponsePayload.CODEC, new ListResponsePayload(names)).filenames());
    }
}
