// Stand-in for Minecraft's Registry (intermediary class_2378).
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> extends Iterable<T> {
    class_2960 method_10221(T value);

    T method_63535(class_2960 id);

    /** The value under id, empty when none is registered. */
    Optional<T> method_17966(class_2960 id);
}
