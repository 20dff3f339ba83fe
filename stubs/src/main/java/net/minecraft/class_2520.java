// Stand-in for Minecraft's NbtElement (intermediary class_2520): a compound, a list or a single value.
package net.minecraft;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public interface class_2520 {
    /** A single value (number, string or array), held as the NBT library's tag. */
    record Value(BinaryTag tag) implements class_2520 {}

    /** Converts to the NBT library's tag, which does the byte work. */
    static BinaryTag toTag(class_2520 e) {
        if (e instanceof class_2487 c) {
            CompoundBinaryTag.Builder b = CompoundBinaryTag.builder();
            c.method_10541().forEach(k -> b.put(k, toTag(c.entries.get(k))));
            return b.build();
        }
        if (e instanceof class_2499 l) return ListBinaryTag.from(l.stream().map(class_2520::toTag).toList());
        return ((Value) e).tag();
    }

    static class_2520 fromTag(BinaryTag t) {
        if (t instanceof CompoundBinaryTag c) {
            class_2487 out = new class_2487();
            c.keySet().forEach(k -> out.method_10566(k, fromTag(c.get(k))));
            return out;
        }
        if (t instanceof ListBinaryTag l) {
            class_2499 out = new class_2499();
            l.forEach(e -> out.add(fromTag(e)));
            return out;
        }
        return new Value(t);
    }
}
