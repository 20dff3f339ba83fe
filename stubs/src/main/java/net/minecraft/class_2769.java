// Stand-in for Minecraft's Property (intermediary class_2769): a named block state property.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) { this.name = name; }

    public String getName() { return name; }

    /** The allowed values; the first is the default. */
    public abstract List<T> values();

    public Optional<T> method_11900(String value) {
        return values().stream().filter(v -> v.toString().equals(value)).findFirst();
    }
}
