/*
 * Writes one-region litematic data gzipped to a temporary file and checks what
 * LitematicReader.load returns: block order and positions, negative sizes, palette properties and
 * unknown names, and input that is too large or too short. The load helper packs palette indices
 * low bits first into longs and carries an entry across a long boundary when it doesn't fit. Each
 * test therefore gives only a position, a size, a palette and a flat list of indices.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mobius.bcb.LitematicReader.Schematic;
import mobius.bcb.LitematicReader.SchematicBlock;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2769;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class LitematicReaderTest {
    private static CompoundBinaryTag entry(String name) {
        return CompoundBinaryTag.builder().putString("Name", name).build();
    }

    private static CompoundBinaryTag xyz(int x, int y, int z) {
        return CompoundBinaryTag.builder().putInt("x", x).putInt("y", y).putInt("z", z).build();
    }

    private static Schematic load(CompoundBinaryTag pos, CompoundBinaryTag size, List<CompoundBinaryTag> palette, int... ids) throws IOException {
        // Bits for the highest index, at least 2. Five entries give highest index 4, which needs 3
        // bits; two entries need 1 bit, raised to 2.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Rounds the total bits up to whole longs: 24 entries at 3 bits are 72 bits, so two longs.
        long[] packed = new long[(ids.length * bits + 63) / 64];
        for (int i = 0; i < ids.length; i++) {
            int bit = i * bits;
            packed[bit >> 6] |= (long) ids[i] << (bit & 63);
            // Bits shifted past bit 63 go to the low end of the next long. At 3 bits, entry 21
            // starts at bit 63, so one bit stays in long 0 and two move to long 1.
            if ((bit & 63) + bits > 64) packed[(bit >> 6) + 1] |= (long) ids[i] >>> (64 - (bit & 63));
        }
        CompoundBinaryTag region = CompoundBinaryTag.builder().put("Position", pos).put("Size", size)
                .put("BlockStatePalette", ListBinaryTag.from(palette)).putLongArray("BlockStates", packed).build();
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .put("Regions", CompoundBinaryTag.builder().put("main", region).build()).build();
        Path file = Files.createTempFile("test", ".litematic");
        BinaryTagIO.writer().write(root, file, BinaryTagIO.Compression.GZIP);
        return LitematicReader.load(file, "test");
    }

    private static class_2248 block(String id) { return class_7923.field_41175.get(id); }

    @Test
    void entriesStraddlingTwoLongsAreUnpackedInXzyOrder() throws IOException {
        String[] names = {"minecraft:air", "minecraft:stone", "minecraft:dirt", "minecraft:glass", "minecraft:sand"};
        int[] ids = new int[24];
        List<SchematicBlock> expected = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // i * 3 % 5 cycles 0, 3, 1, 4, 2, so every palette entry is used and every fifth index
            // is air, which the reader leaves out of blocks.
            ids[i] = i * 3 % 5;
            // x runs fastest, then z, then y: in this 3 by 2 by 4 region index 14 lies at x 2, y
            // 1, z 0.
            if (ids[i] != 0)
                expected.add(new SchematicBlock(new class_2338(i % 3, i / 12, i / 3 % 4), block(names[ids[i]].substring(10)).method_9564()));
        }
        Schematic s = load(xyz(0, 0, 0), xyz(3, 2, 4), List.of(entry(names[0]), entry(names[1]), entry(names[2]), entry(names[3]), entry(names[4])), ids);
        assertEquals(expected, s.blocks);
        assertEquals(List.of(3, 2, 4), List.of(s.widthX, s.heightY, s.lengthZ));
        // Stone, index 1, comes up at i = 2, 7, 12, 17 and 22, hence 5.
        assertEquals(5, s.materials.get(block("stone").method_9564()));
    }

    @Test
    void negativeSizeRunsBackFromThePosition() throws IOException {
        // Position x 2 with size x -3 spans x 0 to 2. The assertions expect blocks listed from the
        // low corner, so index 2 (glass) comes first at (0, 0, 0), and widthX is reported as 3,
        // not -3.
        Schematic s = load(xyz(2, 0, 0), xyz(-3, 1, 1),
                List.of(entry("minecraft:air"), entry("minecraft:stone"), entry("minecraft:dirt"), entry("minecraft:glass")), 1, 2, 3);
        assertEquals(List.of(block("glass"), block("dirt"), block("stone")), s.blocks.stream().map(b -> b.state().method_26204()).toList());
        assertEquals(new class_2338(0, 0, 0), s.blocks.get(0).pos());
        assertEquals(3, s.widthX);
    }

    @Test
    void paletteAppliesPropertiesAndSkipsUnknownIds() throws IOException {
        CompoundBinaryTag zLog = CompoundBinaryTag.builder().putString("Name", "minecraft:oak_log")
                .put("Properties", CompoundBinaryTag.builder().putString("axis", "z").build()).build();
        // Axis "w" is no valid value and "lit" names no property of the log; the assertions expect
        // such an entry to give the log's default state rather than be dropped.
        CompoundBinaryTag badLog = CompoundBinaryTag.builder().putString("Name", "minecraft:oak_log")
                .put("Properties", CompoundBinaryTag.builder().putString("axis", "w").putString("lit", "true").build()).build();
        // Index 3 names no registered block, so only x 0 and x 1 appear in blocks, though widthX
        // stays 3.
        Schematic s = load(xyz(0, 0, 0), xyz(3, 1, 1),
                List.of(entry("minecraft:air"), zLog, badLog, entry("minecraft:no_such_block")), 1, 2, 3);
        class_2248 log = block("oak_log");
        @SuppressWarnings({"rawtypes", "unchecked"})
        Object axis = s.blocks.get(0).state().method_11654((class_2769) log.method_9595().method_11663("axis"));
        assertEquals(class_2350.class_2351.field_11051, axis);
        assertEquals(List.of(new class_2338(0, 0, 0), new class_2338(1, 0, 0)), s.blocks.stream().map(SchematicBlock::pos).toList());
        assertEquals(log.method_9564(), s.blocks.get(1).state());
        assertEquals(3, s.widthX);
    }

    @Test
    void inflatingOrShortDataIsAnIOException() throws IOException {
        ByteArrayOutputStream bomb = new ByteArrayOutputStream();
        // Five million zero longs are 40,000,000 bytes unpacked yet gzip to under 100,000 bytes;
        // loadBytes must refuse them with an IOException.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putLongArray("Filler", new long[5_000_000]).build(), bomb, BinaryTagIO.Compression.GZIP);
        assertTrue(bomb.size() < 100_000, "a small upload");
        assertThrows(IOException.class, () -> LitematicReader.loadBytes(bomb.toByteArray(), "bomb"));
        // A 10 by 10 by 10 region needs 1000 entries, 2000 bits or 32 longs, but one index packs
        // into a single long, so the short array must also raise an IOException.
        assertThrows(IOException.class, () -> load(xyz(0, 0, 0), xyz(10, 10, 10), List.of(entry("minecraft:air"), entry("minecraft:stone")), 1));
    }
}
