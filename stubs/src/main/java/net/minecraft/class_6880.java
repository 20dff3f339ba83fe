// Stand-in for Minecraft's RegistryEntry (intermediary class_6880): a value with an optional key.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    Optional<class_5321<T>> method_40230();

    T comp_349();

    static <T> class_6880<T> of(String id, T value) { return new Entry<>(Optional.of(class_5321.of(id)), value); }

    record Entry<T>(Optional<class_5321<T>> method_40230, T comp_349) implements class_6880<T> {}
}
