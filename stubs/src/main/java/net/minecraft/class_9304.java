// Stand-in for Minecraft's ItemEnchantmentsComponent (intermediary class_9304): enchantments with levels.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.Set;

public class class_9304 {
    private final Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels = new Object2IntLinkedOpenHashMap<>();

    /** Enchantment ids (e.g. "sharpness") with their levels. */
    public class_9304(Map<String, Integer> byId) {
        byId.forEach((id, level) -> levels.put(class_6880.of(id, new class_1887()), level.intValue()));
    }

    public Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() { return levels.object2IntEntrySet(); }
}
