// Stand-in for Minecraft's ItemStack (intermediary class_1799): item, count, damage and components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
    }

    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int n) { count = n; }
    public void method_7933(int n) { count += n; }
    public void method_7934(int n) { count -= n; }
    public int method_7914() { return method_7960() ? 64 : method_7963() ? 1 : item.maxCount; }

    public boolean method_7963() { return !method_7960() && item.maxDamage > 0; }
    public int method_7919() { return damage; }
    /**
     * Stores any value; Minecraft clamps damage between 0 and the max damage.
     */
    public void method_7974(int d) { damage = d; }
    public int method_7936() { return method_7960() ? 0 : item.maxDamage; }

    public class_1799 method_7972() { return method_46651(count); }
    public class_1799 method_46651(int n) {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, n);
        copy.damage = damage;
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    /** Mining speed against a block: the tool's speed when its kind breaks the block faster, else 1. */
    public float method_7924(class_2680 state) {
        // One tool kind per block; Minecraft's tool component applies speed rules matched by block
        // tags, else a default speed.
        class_9424 tool = method_58694(class_9334.field_50077);
        return tool != null && tool.kind().equals(state.method_26204().tool) ? tool.speed() : 1.0f;
    }

    public boolean method_31574(class_1792 i) { return method_7909() == i; }
    public boolean method_31573(class_6862<class_1792> tag) { return !method_7960() && item.tags.contains(tag); }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.damage == b.damage && a.components.equals(b.components);
    }

    public boolean method_57826(class_9331<?> type) { return !method_7960() && components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) { return method_7960() ? null : (T) components.get(type); }

    public <T> void method_57379(class_9331<T> type, T value) { components.put(type, value); }

    @Override public String toString() { return count + " " + method_7909(); }

}
