// Stand-in for Minecraft's ZombieEntity (intermediary class_1642): a mob that only targets.
package net.minecraft;

public class class_1642 extends class_1308 {
    public class_1642(class_3218 world) { super(world, 0.6f, 1.95f, 1.74f); }
}
