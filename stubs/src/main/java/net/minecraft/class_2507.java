// Stand-in for Minecraft's NbtIo (intermediary class_2507): NBT files, raw or gzip, through adventure-nbt.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class class_2507 {
    private class_2507() {}

    /** An uncompressed file, or null when there is none. */
    public static class_2487 method_10633(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        return (class_2487) class_2520.fromTag(BinaryTagIO.unlimitedReader().read(path, BinaryTagIO.Compression.NONE));
    }

    public static void method_10630(class_2487 nbt, Path path) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) class_2520.toTag(nbt), path, BinaryTagIO.Compression.NONE);
    }

    /** A gzip file; reading past the tracker's byte limit throws IOException. */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        return (class_2487) class_2520.fromTag(BinaryTagIO.reader(tracker.maxBytes).read(path, BinaryTagIO.Compression.GZIP));
    }
}
