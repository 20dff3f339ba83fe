// Stand-in for Minecraft's AttributeModifiersComponent (intermediary class_9285): attribute modifiers per slot.
package net.minecraft;

import java.util.List;

import org.apache.commons.lang3.function.TriConsumer;

public record class_9285(List<Entry> modifiers) {
    public record Entry(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {}

    /** How a modifier shows in a tooltip (the stand-in has no tooltips). */
    public interface class_11193 {}

    private static final class_11193 DEFAULT = new class_11193() {};

    /** A main-hand attack damage modifier of the given amount. */
    public static class_9285 attackDamage(double amount) {
        return new class_9285(List.of(new Entry(class_5134.field_23721, new class_1322(amount), class_9274.field_49217)));
    }

    public void method_70727(class_9274 slot, TriConsumer<class_6880<class_1320>, class_1322, class_11193> consumer) {
        for (Entry e : modifiers) if (e.slot() == slot) consumer.accept(e.attribute(), e.modifier(), DEFAULT);
    }
}
