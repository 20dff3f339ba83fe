// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named NBT elements; getters give Optional.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class class_2487 implements class_2520 {
    final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2520 method_10566(String key, class_2520 value) { return entries.put(key, value); }
    public void method_10569(String key, int v) { entries.put(key, new Value(IntBinaryTag.intBinaryTag(v))); }
    public void method_10556(String key, boolean v) { entries.put(key, new Value(ByteBinaryTag.byteBinaryTag((byte) (v ? 1 : 0)))); }
    public void method_10582(String key, String v) { entries.put(key, new Value(StringBinaryTag.stringBinaryTag(v))); }

    public boolean method_10545(String key) { return entries.containsKey(key); }
    public Set<String> method_10541() { return entries.keySet(); }

    private Optional<Object> tag(String key) {
        return entries.get(key) instanceof Value v ? Optional.of(v.tag()) : Optional.empty();
    }

    public Optional<String> method_10558(String key) {
        return tag(key).filter(t -> t instanceof StringBinaryTag).map(t -> ((StringBinaryTag) t).value());
    }
    public Optional<Integer> method_10550(String key) {
        return tag(key).filter(t -> t instanceof NumberBinaryTag).map(t -> ((NumberBinaryTag) t).intValue());
    }
    public Optional<Boolean> method_10577(String key) {
        return tag(key).filter(t -> t instanceof NumberBinaryTag).map(t -> ((NumberBinaryTag) t).byteValue() != 0);
    }
    public Optional<long[]> method_10565(String key) {
        return tag(key).filter(t -> t instanceof LongArrayBinaryTag).map(t -> ((LongArrayBinaryTag) t).value());
    }
    public Optional<class_2487> method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }
    public Optional<class_2499> method_10554(String key) {
        return entries.get(key) instanceof class_2499 l ? Optional.of(l) : Optional.empty();
    }
}
