// Stand-in for Minecraft's BlockState (intermediary class_2680): a block with its property values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public class_2248 method_26204() { return block; }
    public boolean method_26215() { return block == class_2246.field_10124; }
    public boolean method_27852(class_2248 b) { return block == b; }
    public float method_26214(class_1922 world, class_2338 pos) { return block.hardness; }
    public class_265 method_26220(class_1922 world, class_2338 pos) { return block.shape; }
    /** A full opaque cube. */
    public boolean method_26212(class_1922 world, class_2338 pos) { return block.opaque && block.shape == class_265.FULL; }
    /** Blocks movement. */
    public boolean method_51367() { return !block.shape.method_1110() && !block.replaceable; }

    /**
     * An absent property gives null here, where Minecraft throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { return (T) values.get(property); }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        // Each change builds a new state here, so states must be compared with equals, whereas
        // Minecraft's states are shared instances.
        Map<class_2769<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return new class_2680(block, copy);
    }

    public class_3610 getFluidState() { return block instanceof class_2404 f ? new class_3610(f.fluid) : class_3610.EMPTY; }

    @Override public boolean equals(Object o) { return o instanceof class_2680 s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
