// Stand-in for Minecraft's Block (intermediary class_2248): hardness, collision shape, tool kind and item.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2248 implements class_1935 {
    /** Below 0: unbreakable. */
    public final float hardness;
    public final class_265 shape;
    /** "pickaxe", "axe", "shovel" or null: the tool kind that breaks it faster. */
    public final String tool;
    boolean opaque = true, replaceable = false, container = false;
    class_1792 item;
    private final class_2689<class_2248, class_2680> stateManager = new class_2689<>();
    private class_2680 defaultState;

    public class_2248(float hardness, class_265 shape, String tool) {
        this.hardness = hardness;
        this.shape = shape;
        this.tool = tool;
        defaultState = new class_2680(this, Map.of());
    }

    class_2248 property(class_2769<?> p) {
        stateManager.properties.put(p.getName(), p);
        Map<class_2769<?>, Comparable<?>> values = new HashMap<>();
        for (class_2769<?> q : stateManager.properties.values()) values.put(q, q.values().get(0));
        // Builds only the default state from each property's first value; Minecraft builds every
        // combination of values as a state.
        defaultState = new class_2680(this, values);
        return this;
    }
    class_2248 transparent() { opaque = false; return this; }
    class_2248 replaceable() { replaceable = true; opaque = false; return this; }
    class_2248 container() { container = true; return this; }

    public boolean isReplaceable() { return replaceable; }
    public boolean isContainer() { return container; }

    public class_2680 method_9564() { return defaultState; }
    public class_2689<class_2248, class_2680> method_9595() { return stateManager; }

    /** The block an item places, air for other items. */
    public static class_2248 method_9503(class_1792 item) { return item instanceof class_1747 b ? b.method_7711() : class_2246.field_10124; }

    @Override public class_1792 method_8389() { return item != null ? item : class_1802.field_8162; }

    @Override public String toString() { return String.valueOf(class_7923.field_41175.method_10221(this)); }
}
