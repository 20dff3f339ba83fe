/*
 * Turns a gzip-compressed NBT schematic into a list of placed block states anchored at the origin,
 * plus a material tally and a bounding size. loadBytes writes uploaded bytes to a temp file and
 * passes it to load. load reads the root compound under a size cap and feeds each entry of the
 * Regions compound to parseRegion, then shifts, measures and sorts the blocks it collected.
 * parseRegion decodes each region's palette through parseBlockState and unpacks its bit-packed
 * index array. It appends to a list and raises a three-slot extent array, both owned by load.
 * Schematic then counts materials in that sorted order.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Parser for the Litematica {@code .litematic} format.
 * Reads the gzip NBT itself.
 *
 * <p>Entry points: {@link #load(Path, String)} for {@code .litematic} files and
 * {@link #loadBytes(byte[], String)} for data received from a player.
 */
public class LitematicReader {

    /** Most NBT bytes a schematic may expand to, so a small upload cannot inflate without bound. */
    private static final long MAX_NBT_BYTES = 32L * 1024 * 1024;

    /** Single placed block. */
    public record SchematicBlock(class_2338 pos, class_2680 state) {}

    /** Fully loaded & parsed schematic. */
    public static class Schematic {
        public final String name;
        public final List<SchematicBlock> blocks;
        /** Unique blockstate → count of how many of that block are needed. */
        public final Map<class_2680, Integer> materials;
        public final int widthX;
        public final int heightY;
        public final int lengthZ;

        Schematic(String name, List<SchematicBlock> blocks, int w, int h, int l) {
            this.name = name;
            this.blocks = Collections.unmodifiableList(blocks);
            // LinkedHashMap keeps materials in the order they first appear in the blocks list,
            // which load has already sorted from the bottom up, so lower-layer materials come
            // first.
            Map<class_2680, Integer> mat = new LinkedHashMap<>();
            for (SchematicBlock b : blocks) {
                mat.merge(b.state(), 1, Integer::sum);
            }
            this.materials = Collections.unmodifiableMap(mat);
            this.widthX = w;
            this.heightY = h;
            this.lengthZ = l;
        }
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Parse a player-uploaded schematic from raw bytes (gzip NBT).
     */
    public static Schematic loadBytes(byte[] bytes, String name) throws IOException {
        // The temp file is deleted in the finally block even when parsing throws.
        Path tmp = Files.createTempFile("bcb_schem_", ".litematic");
        try {
            Files.write(tmp, bytes);
            return load(tmp, name);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Parse a {@code .litematic} file from disk.
     *
     * @throws IOException on I/O error or malformed NBT
     */
    public static Schematic load(Path path, String name) throws IOException {
        class_2487 root = class_2507.method_30613(path, class_2505.method_53899(MAX_NBT_BYTES));
        // A missing Regions tag yields an empty compound, so such a file loads as an empty
        // schematic of size zero.
        class_2487 regions = root.method_10562("Regions").orElse(new class_2487());

        List<SchematicBlock> all = new ArrayList<>();
        // parseRegion only ever raises these running maxima; they stay 0 unless some region has a
        // nonzero size on all three axes.
        int[] dims = {0, 0, 0}; // max X, Y, Z extent

        for (String key : regions.method_10541()) {
            class_2487 region = regions.method_10562(key).orElse(new class_2487());
            parseRegion(region, all, dims);
        }
        // normalize to origin
        if (!all.isEmpty()) {
            // If the lowest block sits at x = -4, every x gains 4 and dims[0] also grows by 4, so
            // the region extents stay measured from the new origin.
            int minX = all.stream().mapToInt(b -> b.pos().method_10263()).min().getAsInt();
            int minY = all.stream().mapToInt(b -> b.pos().method_10264()).min().getAsInt();
            int minZ = all.stream().mapToInt(b -> b.pos().method_10260()).min().getAsInt();
            if (minX != 0 || minY != 0 || minZ != 0) {
                List<SchematicBlock> shifted = new ArrayList<>();
                for (SchematicBlock b : all) {
                    shifted.add(new SchematicBlock(b.pos().method_10069(-minX, -minY, -minZ), b.state()));
                }
                all = shifted;
                dims[0] -= minX;
                dims[1] -= minY;
                dims[2] -= minZ;
            }
        }
        // dims from actual block positions, but never smaller than the NBT region sizes
        int w = all.isEmpty() ? dims[0]
                : all.stream().mapToInt(b -> b.pos().method_10263()).max().getAsInt() + 1;
        int h = all.isEmpty() ? dims[1]
                : all.stream().mapToInt(b -> b.pos().method_10264()).max().getAsInt() + 1;
        int l = all.isEmpty() ? dims[2]
                : all.stream().mapToInt(b -> b.pos().method_10260()).max().getAsInt() + 1;
        w = Math.max(w, dims[0]);
        h = Math.max(h, dims[1]);
        l = Math.max(l, dims[2]);

        // sort bottom→top, then by Z, then by X
        all.sort(Comparator.<SchematicBlock>comparingInt(b -> b.pos().method_10264())
                .thenComparingInt(b -> b.pos().method_10260())
                .thenComparingInt(b -> b.pos().method_10263()));

        return new Schematic(name, all, w, h, l);
    }

    // ── Region parsing ────────────────────────────────────────────────────

    private static void parseRegion(class_2487 r, List<SchematicBlock> out, int[] dims) throws IOException {
        class_2487 posNbt = r.method_10562("Position").orElse(new class_2487());
        class_2487 sizeNbt = r.method_10562("Size").orElse(new class_2487());
        int offX = posNbt.method_10550("x").orElse(0);
        int offY = posNbt.method_10550("y").orElse(0);
        int offZ = posNbt.method_10550("z").orElse(0);
        int sizeX = sizeNbt.method_10550("x").orElse(0);
        int sizeY = sizeNbt.method_10550("y").orElse(0);
        int sizeZ = sizeNbt.method_10550("z").orElse(0);
        // A zero size on any axis skips the region entirely, so it adds neither blocks nor extent.
        if (sizeX == 0 || sizeY == 0 || sizeZ == 0) {
            return;
        }

        // A positive size gives offX + sizeX: offset 2 and size 3 cover 2..4, extent 5. A negative
        // size gives offX + 1: offset 10 and size -3 cover 10, 9, 8, and min(10, 8) + 3 = 11.
        dims[0] = Math.max(dims[0], Math.min(offX, offX + sizeX + 1) + Math.abs(sizeX));
        dims[1] = Math.max(dims[1], Math.min(offY, offY + sizeY + 1) + Math.abs(sizeY));
        dims[2] = Math.max(dims[2], Math.min(offZ, offZ + sizeZ + 1) + Math.abs(sizeZ));

        // A negative size means the region grows toward lower coordinates; indexing uses only the
        // magnitude, and the sign is applied when computing world coordinates.
        int absX = Math.abs(sizeX), absY = Math.abs(sizeY), absZ = Math.abs(sizeZ);
        int volume = absX * absY * absZ;

        // ── parse palette ──
        class_2499 paletteNbt = r.method_10554("BlockStatePalette").orElse(new class_2499());
        class_2680[] palette = new class_2680[paletteNbt.size()];
        for (int i = 0; i < paletteNbt.size(); i++) {
            // Palette entries that are not compounds parse as an empty compound and so fall back
            // to the default Name.
            class_2487 entry = paletteNbt.get(i) instanceof class_2487 nc ? nc : new class_2487();
            palette[i] = parseBlockState(entry);
        }

        // ── parse packed block data (long array) ──
        long[] packed = r.method_10565("BlockStates").orElse(new long[0]);
        // Without packed data the region still widens dims but adds no blocks.
        if (packed.length == 0) {
            return;
        }
        // A palette of 5 gives 3 bits, and a palette of 1 or 2 gives the floor of 2 bits.
        int bitsPerEntry = Math.max(2, ceilLog2(paletteNbt.size()));
        long mask = (1L << bitsPerEntry) - 1L;
        // The product is computed in long so that a large volume cannot wrap before the
        // comparison.
        if ((long) volume * bitsPerEntry > (long) packed.length * 64) {
            throw new IOException("BlockStates too short for a region of " + volume + " blocks");
        }

        // Entries are packed back to back and may straddle two longs.
        for (int i = 0; i < volume; i++) {
            int bitPos = i * bitsPerEntry;
            int longIdx = bitPos >> 6;
            int bitOff = bitPos & 63;
            int paletteIdx;
            if (bitOff + bitsPerEntry <= 64) {
                paletteIdx = (int) ((packed[longIdx] >>> bitOff) & mask);
            } else {
                // With 3 bits per entry, i = 21 gives bitPos 63: one bit comes from the top of
                // this long and two from the low bits of the next, shifted left by 1.
                int bitsInFirst = 64 - bitOff;
                long lo = packed[longIdx] >>> bitOff;
                long hi = (longIdx + 1 < packed.length) ? packed[longIdx + 1] : 0L;
                paletteIdx = (int) ((lo | (hi << bitsInFirst)) & mask);
            }
            // The mask can produce indices up to 2^bits - 1, past the end of the palette; those
            // entries are skipped.
            if (paletteIdx < 0 || paletteIdx >= palette.length) {
                continue;
            }
            class_2680 state = palette[paletteIdx];
            // Null slots and states for which method_26215 is true produce no block.
            if (state == null || state.method_26215()) {
                continue;
            }

            // x varies fastest, then z, then y. With absX = 4 and absZ = 3, i = 17 gives lx = 1,
            // lz = 4 % 3 = 1 and ly = 17 / 12 = 1.
            int lx = i % absX;
            int lz = (i / absX) % absZ;
            int ly = i / (absX * absZ);
            // For a negative size the local offset is subtracted, mirroring the region toward
            // lower coordinates.
            int wx = offX + (sizeX >= 0 ? lx : -lx);
            int wy = offY + (sizeY >= 0 ? ly : -ly);
            int wz = offZ + (sizeZ >= 0 ? lz : -lz);

            out.add(new SchematicBlock(new class_2338(wx, wy, wz), state));
        }
    }

    // ── Blockstate parsing ────────────────────────────────────────────────

    private static class_2680 parseBlockState(class_2487 nbt) {
        // A missing Name falls back to the string "minecraft:air".
        String blockName = nbt.method_10558("Name").orElse("minecraft:air");
        class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(blockName));
        // A block that cannot be found falls back to the default state of class_2246.field_10124.
        if (block == null) {
            return class_2246.field_10124.method_9564();
        }

        class_2680 state = block.method_9564();
        // Properties are applied one at a time onto the default state; unknown keys and values
        // that fail to parse leave the state unchanged.
        if (nbt.method_10545("Properties")) {
            class_2487 props = nbt.method_10562("Properties").orElse(new class_2487());
            for (String key : props.method_10541()) {
                class_2769<?> prop = block.method_9595().method_11663(key);
                if (prop != null) {
                    state = applyProperty(state, prop, props.method_10558(key).orElse(""));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 applyProperty(
            class_2680 state, class_2769<T> prop, String val) {
        // The type parameter ties the parsed value to its property, so method_11657 accepts it
        // without a cast.
        return prop.method_11900(val).map(v -> state.method_11657(prop, v)).orElse(state);
    }

    /**
     * n = 5 gives 32 - numberOfLeadingZeros(4) = 32 - 29 = 3, and n = 8 also gives 3; n of 0 or 1
     * gives 0.
     */
    private static int ceilLog2(int n) {
        if (n <= 1) {
            return 0;
        }
        return 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}
