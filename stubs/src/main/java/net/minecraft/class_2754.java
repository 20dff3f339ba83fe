// Stand-in for Minecraft's EnumProperty (intermediary class_2754): a property over an enum's constants.
package net.minecraft;

import java.util.List;

public class class_2754<E extends Enum<E>> extends class_2769<E> {
    private final List<E> values;

    public class_2754(String name, Class<E> type) {
        super(name);
        values = List.of(type.getEnumConstants());
    }

    @Override public List<E> values() { return values; }
}
