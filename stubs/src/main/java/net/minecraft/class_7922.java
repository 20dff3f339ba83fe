// Stand-in for Minecraft's DefaultedRegistry (intermediary class_7922): ids both ways, unknown ids give the default.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_7922<T> implements class_2378<T> {
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public class_7922(String defaultId) { this.defaultId = class_2960.method_60654(defaultId); }

    public <V extends T> V register(String id, V value) {
        class_2960 key = class_2960.method_60654(id);
        byId.put(key, value);
        ids.put(value, key);
        values.add(value);
        return value;
    }

    /**
     * An unregistered value gives null here, while the game's defaulted registry gives its default
     * id.
     */
    @Override public class_2960 method_10221(T value) { class_7923.bootstrap(); return ids.get(value); }

    @Override public T method_63535(class_2960 id) {
        class_7923.bootstrap();
        T value = byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    @Override public Optional<T> method_17966(class_2960 id) { class_7923.bootstrap(); return Optional.ofNullable(byId.get(id)); }

    /** The value under id, or null when none is registered. */
    public T get(String id) { return method_17966(class_2960.method_60654(id)).orElse(null); }

    @Override public Iterator<T> iterator() { class_7923.bootstrap(); return values.iterator(); }
}
