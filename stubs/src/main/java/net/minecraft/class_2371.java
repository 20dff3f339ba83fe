// Stand-in for Minecraft's DefaultedList (intermediary class_2371): a fixed-size list view of slots.
package net.minecraft;

import java.util.AbstractList;

public class class_2371<E> extends AbstractList<E> {
    private final E[] slots;
    private final int size;

    class_2371(E[] slots, int size) { this.slots = slots; this.size = size; }

    /**
     * Writes throw here; Minecraft's DefaultedList allows set.
     */
    @Override public E get(int i) { return slots[i]; }
    @Override public int size() { return size; }
}
