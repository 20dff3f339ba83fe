// Stand-in for Minecraft's EntityType (intermediary class_1299).
package net.minecraft;

public final class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    public static final class_1299<class_1542> field_6052 = new class_1299<>(class_1542.class);

    private final Class<T> type;

    private class_1299(Class<T> type) { this.type = type; }

    /**
     * Accepts any instance of the class or a subclass here, where Minecraft matches only entities
     * of exactly this type.
     */
    @Override public T method_31796(class_1297 e) { return type.isInstance(e) ? type.cast(e) : null; }
}
