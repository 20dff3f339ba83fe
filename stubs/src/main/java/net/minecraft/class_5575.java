// Stand-in for Minecraft's TypeFilter (intermediary class_5575).
package net.minecraft;

public interface class_5575<B, T extends B> {
    /** The object as T, or null when it is not one. */
    T method_31796(B obj);
}
