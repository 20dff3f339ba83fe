// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): slots 0-8 hotbar, 9-35 main,
// 36-39 armour (feet, legs, chest, head), 40 offhand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    private final class_1799[] slots = new class_1799[41];
    private final class_2371<class_1799> main = new class_2371<>(slots, 36);
    private int selected = 0;

    public class_1661() { Arrays.fill(slots, class_1799.field_8037); }

    @Override public class_1799 method_5438(int slot) { return slots[slot]; }
    @Override public int method_5439() { return slots.length; }
    @Override public void method_5447(int slot, class_1799 stack) { slots[slot] = stack == null ? class_1799.field_8037 : stack; }

    public class_2371<class_1799> method_67533() { return main; }
    public int method_67532() { return selected; }
    public void method_61496(int slot) { selected = slot; }

    /** Adds the stack to matching stacks, then to empty slots of 0-35; true when anything went in. */
    public boolean method_7394(class_1799 stack) {
        int before = stack.method_7947();
        // Merges into slots 0 to 35 in order; Minecraft first tries the selected hotbar slot, then
        // the offhand, before the main slots.
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            class_1799 s = slots[i];
            if (s.method_7960() || !class_1799.method_31577(s, stack)) continue;
            int move = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
            if (move > 0) { s.method_7933(move); stack.method_7934(move); }
        }
        for (int i = 0; i < 36 && !stack.method_7960(); i++) {
            if (!slots[i].method_7960()) continue;
            int move = Math.min(stack.method_7947(), stack.method_7914());
            slots[i] = stack.method_46651(move);
            stack.method_7934(move);
        }
        return stack.method_7947() < before;
    }
}
