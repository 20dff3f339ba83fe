// Stand-in for Minecraft's CustomPayload (intermediary class_8710) with its Id and its type-and-codec pair.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    record class_9154<T extends class_8710>(class_2960 id) {}

    record class_9155<B, T extends class_8710>(class_9154<T> id, class_9139<B, T> codec) {}
}
