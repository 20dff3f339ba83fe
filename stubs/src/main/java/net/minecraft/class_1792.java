// Stand-in for Minecraft's Item (intermediary class_1792): max count, durability, default components and tags.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_1792 implements class_1935 {
    int maxCount = 64, maxDamage = 0;
    final Map<class_9331<?>, Object> components = new HashMap<>();
    final Set<class_6862<class_1792>> tags = new HashSet<>();

    class_1792 maxCount(int n) { maxCount = n; return this; }
    class_1792 durability(int n) { maxDamage = n; maxCount = 1; return this; }
    <T> class_1792 with(class_9331<T> type, T value) { components.put(type, value); return this; }
    class_1792 tag(class_6862<class_1792> t) { tags.add(t); return this; }

    @Override public class_1792 method_8389() { return this; }

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
